/*
 * Runs the local-media search tab: a search box whose query runs a search on the shared task
 * queue, a result grid, and folder drill-down with a breadcrumb back stack. startSearch fills
 * rootSearchResults and the adapter. Opening a folder goes through addTobrowsingStack and
 * startFolderBrowsing. Back (OnBackClickHandler) pops the stack and reloads either the root
 * results or the new top folder. Folder contents come from the controller's cache, or from
 * loadFolderContent, which fills that cache. Background tasks touch views only inside
 * runOnUiThread blocks. showBackButton, set from the stack size, decides in updateView whether the
 * breadcrumb bar or the search box is visible.
 */
package com.selrovik.wdremote.localmedia.views;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.cache.ArrayReleasableList;
import com.selrovik.wdremote.localmedia.cache.ReleasableList;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.SearchCriteria;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.views.adapter.SearchAdapter;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.ui.widget.Navigation;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class SearchTabContent extends AbstractTabContent {

	/**
	 * Drill-down path, bottom entry at index 0. Each entry keeps the opened folder and the grid
	 * selection at the moment it was opened, used to restore that selection on back.
	 */
	private Stack<CarouselViewer.BrowsingHistory> browsingStack;
	/**
	 * Results of the latest query, kept so that backing out of the last folder can show them again
	 * without a new search.
	 */
	private ArrayList<WDMediaItem> rootSearchResults;
	private SearchAdapter searchAdapter;
	private boolean showBackButton;
	private View searchboxContainer;
	private View searchNavigationContainer;
	private ProgressBar search_progressbar;
	private Navigation searchNavigation;
	private EditText searchText;
	private ImageButton searchClear;
	private ImageButton searchBackButton;
	private LinearLayout search_content_container;
	private TextView no_result_text;
	private GridView searchGridView;

	private final static String tag = SearchTabContent.class.getName();

	public SearchTabContent(MainControlActivity context, Handler handler,
			LinearLayout searchTab) {
		mContext = context;
		globalThumbCache = new LruCache<>(250);
		globalFolderThumbCache = new LruCache<>(250);
		browsingStack = new Stack<CarouselViewer.BrowsingHistory>();
		rootSearchResults = new ArrayList<WDMediaItem>();

		// All view lookups and listeners share one try block, so a failure logs and leaves every
		// later field null; updateView's null check on searchBackButton depends on this.
		try {
			searchboxContainer = searchTab
					.findViewById(R.id.search_box_container);
			searchNavigationContainer = searchTab
					.findViewById(R.id.search_navigation_container);
			search_progressbar = (ProgressBar) searchTab
					.findViewById(R.id.search_progressbar);
			searchNavigation = (Navigation) searchTab
					.findViewById(R.id.search_navigation);
			// Search tab
			searchText = (EditText) searchTab
					.findViewById(R.id.local_search_info_text);
			searchText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							// Only the keyboard's search action runs a query; other editor actions
							// return false so the default handling still applies.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								startSearch();
								handled = true;
							}
							return handled;
						}
					});

			searchClear = (ImageButton) searchTab
					.findViewById(R.id.local_search_info_clear);

			searchBackButton = (ImageButton) searchTab
					.findViewById(R.id.local_search_info_back);
			searchBackButton.setOnClickListener(new OnBackClickHandler());

			searchClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With the text cleared, startSearch only empties the adapter and shows the
					// content container; no query is queued.
					searchText.setText(null);
					startSearch();
				}
			});

			searchGridView = (GridView) searchTab
					.findViewById(R.id.local_search_results);
			search_content_container = (LinearLayout) searchTab
					.findViewById(R.id.search_content_container);
			no_result_text = (TextView) searchTab
					.findViewById(R.id.no_result_text);

			searchGridView.setCacheColorHint(0x00000000);
			searchGridView.setVerticalFadingEdgeEnabled(true);
			searchGridView.setFadingEdgeLength(100);
			searchGridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

			searchAdapter = new SearchAdapter(mContext, globalThumbCache,
					globalFolderThumbCache);

			// Columns: 3 on phones, 4 on a tablet for which isNexus7() is true, 5 on any other
			// tablet.
			if (!ActivityUtils.isTabletDevice()) {
				searchGridView.setNumColumns(3);
			} else {
				if (mContext.isNexus7()) {
					searchGridView.setNumColumns(4);
				} else {
					searchGridView.setNumColumns(5);
				}
			}

			searchGridView.setAdapter(searchAdapter);
			searchGridView.setOnItemClickListener(new SearchResultSelection());
			showNoResultWarning(false, true);
		} catch (Exception e) {
			Log.e(tag, "DeviceSearch()", e);
		}
	}

	/**
	 * Switches between the breadcrumb bar, filled from browsingStack, and the search box. Call it
	 * after changing showBackButton.
	 */
	public void updateView() {
		try {
			if (searchBackButton != null) {
				if (showBackButton) {
					searchNavigationContainer
							.setVisibility(View.VISIBLE);
					searchboxContainer.setVisibility(View.GONE);
					searchNavigation.getNavigation(browsingStack);
				} else {
					searchNavigationContainer
							.setVisibility(View.GONE);
					searchboxContainer.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			Log.e(tag, "showImageButton exception ", e);
		}
	}

	/**
	 * Pushes or trims the back stack before loading, so the breadcrumb already includes this
	 * folder. The load goes to the front of the task queue. Cached content is shown directly; on a
	 * cache miss it falls through to loadFolderContent, which closes the progress dialog opened
	 * here.
	 */
	public void startFolderBrowsing(final WDMediaItem folder) {
		mContext.showProgressDialog();
		addTobrowsingStack(folder);
		LocalMediaController.getInstance().getGlobalTaskQueue()
				.addTaskFirst(new Runnable() {
					@Override
					public void run() {
						try {
							final List<WDMediaItem> items = LocalMediaController
									.getInstance().getFolderContent(folder);
							if (items != null) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showBackButton = browsingStack.size() > 0;
										searchAdapter
												.updateCarouselAdapter(items);
										updateView();
										mContext.closeProgressDialog();
									}
								});
							} else {
								loadFolderContent(folder, 0);
							}
						} catch (Exception e) {
							Log.e(tag, "startFolderBrowsing exception ", e);
						}
					}
				});
	}

	/**
	 * Reopening a folder already in the stack, matched by title and browsing level, trims the
	 * stack back to that entry instead of pushing a duplicate. Example: stack [A,B,C], folder B
	 * matches at i=1, so 3-1-1 = 1 pop leaves [A,B]. Folders at browsing level 0 are never pushed.
	 */
	private void addTobrowsingStack(WDMediaItem folder) {
		boolean contain = false;
		int size = browsingStack.size();
		for (int i = 0; i < size; i++) { // to avoid duplicate folders on top of
											// browsingStack
			WDMediaItem item = browsingStack.get(i).mediaItem;
			if (item != null) {
				if (StringUtils.isEquals(item.getTitle(), folder.getTitle())
						&& item.getBrowsingLevel() == folder
								.getBrowsingLevel()) {
					for (int j = size - i - 1; j > 0; j--) {
						browsingStack.pop();
					}
					contain = true;
					break;
				}
			}
		}
		// The saved position is the grid selection in the listing that is still showing, meaning
		// the parent's. OnBackClickHandler restores it when returning to that parent.
		if (!contain && folder.getBrowsingLevel() != 0) {
			browsingStack.add(new CarouselViewer.BrowsingHistory(searchGridView
					.getSelectedItemPosition(), folder));
		}
	}

	/**
	 * Fetches the folder from the media browser with arguments 0 and 30, stores the result in the
	 * controller cache, then shows it. Unlike the other loaders it uses addTask rather than
	 * addTaskFirst. The progress dialog is closed on both success and failure.
	 */
	private void loadFolderContent(final WDMediaItem folder,
			final int historyPosition) {
		LocalMediaController
				.getInstance()
				.getGlobalTaskQueue()
				.addTask(
						new Runnable() {
							@Override
							public void run() {
								try {
									final ArrayList<WDMediaItem> items = LocalMediaBrowserBuilder
											.getLocalMediaBrowser(null)
											.startFolderBrowsing(folder, 0, 30);
									ReleasableList<WDMediaItem> value = new ArrayReleasableList<WDMediaItem>(
											items);
									LocalMediaController.getInstance()
											.putFolderContent(folder, value);
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The back button shows whenever the stack is
											// non-empty; the stack was already updated on the
											// calling side.
											showBackButton = browsingStack
													.size() > 0;
											searchAdapter
													.updateCarouselAdapter(items);
											updateView();
											mContext.closeProgressDialog();
										}
									});
								} catch (Exception e) {
									Log.e(tag, e.getMessage(), e);
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mContext.closeProgressDialog();
										}
									});
								}
							}
						});
	}

	public void populateSearchTab() {
	}

	@Override
	public void mediaServerChanged(LocalDevice selectedDevice) {

		Log.d(tag, "SearchTabContent mediaServerChanged");
		clearContent();
	}

	@Override
	public void newMediaContentReady(WDMediaItem mediaItem) {
	}

	@Override
	public void mediaBrowsingFinished() {
	}

	@Override
	public void showProgress() {
	}

	public EditText getInputView() {
		return searchText;
	}

	/**
	 * An empty or blank query resets the view without searching. Otherwise the progress bar
	 * replaces the grid until the results arrive.
	 */
	private void startSearch() {
		searchAdapter.clearContent(true);
		if (searchText.getText().toString().trim().length() == 0) {
			search_content_container.setVisibility(View.VISIBLE);
			no_result_text.setVisibility(View.GONE);
		} else {
			mContext.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
			search_progressbar.setVisibility(View.VISIBLE);
			search_content_container.setVisibility(View.GONE);
			search_progressbar.bringToFront();
			searchGridView.setVisibility(View.INVISIBLE);
			try {
				LocalMediaController
						.getInstance()
						.getGlobalTaskQueue()
						.addTaskFirst(
								new Runnable() {
									@Override
									public void run() {
										try {
											// The previous results and folder thumbnails are
											// dropped before the search runs, so an exception
											// leaves them empty.
											rootSearchResults.clear();
											globalFolderThumbCache.clear();
											// The query text is read in getSearchCriteria at the
											// moment this task runs, and the search is called with
											// arguments 0 and 90.
											final ArrayList<WDMediaItem> searchResults = LocalMediaBrowserBuilder
													.getLocalMediaBrowser(null)
													.search(
															getSearchCriteria(),
															0, 90);
											rootSearchResults
													.addAll(searchResults);
											mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															searchAdapter
																	.updateCarouselAdapter(searchResults);
															// The first argument is true when results exist,
															// which hides the content container. With no results
															// the container shows with the no-result text.
															showNoResultWarning(
																	(searchResults != null && searchResults
																			.size() > 0),
																	false);
															mContext.runOnUiThread(new Runnable() {

																@Override
																public void run() {
																	search_progressbar
																			.setVisibility(View.GONE);
																	searchGridView
																			.setVisibility(View.VISIBLE);
																}
															});
														}
													});

										} catch (Exception e) {
											Log.e(tag, e.getMessage(), e);
										}
									}
								});
			} catch (Exception e) {
				Log.e(tag, "btn_ClearSearchText_Clicked", e);
			}

		}
	}

	/**
	 * show=true hides the content container. show=false shows it, and clearSearch picks whether
	 * the no-result text is hidden (true) or shown (false).
	 */
	private void showNoResultWarning(boolean show, boolean clearSearch) {
		if (show) {
			search_content_container.setVisibility(View.GONE);
		} else {
			search_content_container.setVisibility(View.VISIBLE);
			if (clearSearch) {
				no_result_text.setVisibility(View.GONE);
			} else {
				no_result_text.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Directories open in the grid. Music and photo items start playback over only the same-type,
	 * non-directory items in the current adapter list. Videos open the video dialog. In every case
	 * the soft keyboard is hidden afterwards.
	 */
	class SearchResultSelection implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Log.e(tag, "SearchResultSelection onItemClick");
			WDMediaItem selected = (WDMediaItem) searchAdapter.getItem(position);

			if (mContext != null) {
				if (selected.isDirectory()) {
					startFolderBrowsing(selected);
				} else {
					// item types: 1 music, 2 photo, 4 video
					if (selected.getItemType() == 1) {
						List<WDMediaItem> items = searchAdapter
								.getCurrentAdapterItems();
						List<WDMediaItem> tempItems = new ArrayList<WDMediaItem>(
								500);
						// musicPos counts music items at indices up to and including the click, so
						// musicPos-1 is the selection's index in tempItems. Example: [folder,
						// song, photo, song] with a click at 3 gives tempItems [song, song],
						// musicPos 2, index 1.
						int musicPos = 0;
						for (int i = 0; i < items.size(); i++) {
							WDMediaItem item = items.get(i);
							if (!item.isDirectory()
									&& item.getItemType() == 1) {
								if (i <= position) {
									musicPos++;
								}
								tempItems.add(item);
							}
						}
						mContext.playMusicInGuestureWindow(selected, tempItems,
								musicPos - 1, null, tempItems.size());
					} else if (selected.getItemType() == 2) {
						List<WDMediaItem> items = searchAdapter
								.getCurrentAdapterItems();
						List<WDMediaItem> tempItems = new ArrayList<WDMediaItem>(
								500);
						int pos = 0;
						for (int i = 0; i < items.size(); i++) {
							// pos is read before the clicked item is added, so it equals that
							// item's index in tempItems. Example: [photo, song, photo] with a
							// click at 2 gives pos 1.
							if (i == position) {
								pos = tempItems.size();
							}
							WDMediaItem item = items.get(i);
							if (!item.isDirectory()
									&& item.getItemType() == 2) {
								tempItems.add(item);
							}
						}
						mContext.playPhotoInGuestureWindow(null,
								tempItems.size(), selected, tempItems, null,
								pos);
					} else if (selected.getItemType() == 4) {
						mContext.showVideoDialog(selected, searchAdapter);
					}
				}
			}
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}
	}

	public SearchCriteria getSearchCriteria() {
		SearchCriteria criteria = new SearchCriteria();
		criteria.setSearchText(searchText.getText().toString().trim());
		return criteria;
	}

	@Override
	public void clearContent() {
		// Data is cleared on the calling thread, and the view reset is posted to the UI thread.
		clearData();
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					searchText.setText("");
					showBackButton = false;
					updateView();
					showNoResultWarning(false, true);
					searchAdapter.notifyDataSetChanged();
					search_progressbar.setVisibility(View.GONE);
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		});
	}

	@Override
	public void clearData() {
		if (browsingStack != null) {
			browsingStack.clear();
		}
		rootSearchResults.clear();
		searchAdapter.clearCache();
		searchAdapter.clearContent(false);
	}

	@Override
	public void removeViews() {
		searchText.setText("");
		showBackButton = false;
		updateView();
		showNoResultWarning(false, true);
		searchAdapter.notifyDataSetChanged();
		search_progressbar.setVisibility(View.GONE);

	}

	private class OnBackClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// Popping an empty stack throws, and the catch below only logs it. visitPosition
				// is the parent-list selection saved when the popped folder was opened.
				CarouselViewer.BrowsingHistory history = browsingStack.pop();
				final int historyPosition = history.visitPosition;
				// Back from the first folder restores the saved root search results rather than
				// searching again.
				if (browsingStack.size() == 0) {
					showBackButton = false;
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							searchAdapter
									.updateCarouselAdapter(rootSearchResults);
						}
					});
					updateView();
				} else {
					CarouselViewer.BrowsingHistory lastHistory = browsingStack.peek();
					final WDMediaItem folder = lastHistory.mediaItem;
					mContext.showProgressDialog();
					LocalMediaController
							.getInstance()
							.getGlobalTaskQueue()
							.addTaskFirst(
									new Runnable() {
										@Override
										public void run() {
											try {
												if (folder != null) {
													final List<WDMediaItem> list = LocalMediaController
															.getInstance()
															.getFolderContent(
																	folder);
													// On a cache miss, loadFolderContent shows the
													// folder at the top of its listing; the saved
													// position is applied only on the cached path.
													if (list == null) {
														loadFolderContent(
																folder,
																historyPosition);
													} else {
														mContext.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		showBackButton = browsingStack
																				.size() > 0;
																		searchAdapter
																				.updateCarouselAdapter(list);
																		searchGridView
																				.setSelection(historyPosition);
																		updateView();
																		mContext.closeProgressDialog();
																	}
																});
													}
												}
											} catch (Exception e) {
												Log.e(tag, e.getMessage(), e);
											}
										}
									});

				}
			} catch (Exception e) {
				Log.e(tag, "BackButtonHandler on click exception ", e);
			}
		}
	}
}
