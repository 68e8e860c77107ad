/*
 * Adapts native asynchronous result callbacks into typed results for an AsyncListener. Each nested
 * subclass supplies only toResult, which converts the raw native value. resultCallback turns the
 * native code into a MediaControlResult and calls toResult only on SUCCESS. It then always hands
 * the code and the result, which is null on failure, to notifyResult from AsyncHandlerBase.
 */
package com.pv.twonky.mediacontrol;

import com.pv.nmc.tm_nmc_async_resultListenerInterface;
import com.pv.util.Log;
import com.pv.util.TextUtils;

import java.lang.reflect.Constructor;

/**
 * Helper class that translates an asynchronous native result into the result
 * type expected by the {@link AsyncListener}.
 * 
 */
abstract class AsyncHandler<T, DATA> extends AsyncHandlerBase<DATA> implements
		tm_nmc_async_resultListenerInterface<T> {

	static class ConstructionHandler<FROM, TO> extends AsyncHandler<FROM, TO> {
		private Class<TO> mToClass;

		ConstructionHandler(AsyncListener<? super TO> listener, Class<TO> toClass) {
			super(listener);
			mToClass = toClass;
			// The check runs after the field is assigned, but it still rejects a null target class
			// at construction rather than at callback time.
			if (toClass == null) {
				throw new NullPointerException();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		TO toResult(FROM value) {
			TO result = null;
			if (value != null) {
				try {
					// Every public constructor is scanned, and each one-argument constructor whose
					// parameter type accepts the value is invoked, so the last match wins. If a
					// constructor throws, the scan stops and any earlier result is kept. If none
					// match, the result is null.
					for (Constructor<?> con : mToClass.getConstructors()) {
						if (con.getParameterTypes().length == 1 && con.getParameterTypes()[0].isInstance(value)) {
							result = (TO) con.newInstance(value);
						}
					}
				} catch (Exception ex) {
				}
			}
			return result;
		}
	}

	static class StringToBookmarkHandler extends AsyncHandler<String, Bookmark> {
		StringToBookmarkHandler(AsyncListener<? super Bookmark> listener) {
			super(listener);
		}

		@Override
		Bookmark toResult(String string) {
			return Bookmark.toBookmarkOrNull(string);
		}
	}

	static class StringToIntHandler extends AsyncHandler<String, Integer> {
		StringToIntHandler(AsyncListener<? super Integer> listener) {
			super(listener);
		}

		@Override
		Integer toResult(String string) {
			Integer result = null;
			// Null and "" give null without parsing, and a non-numeric string such as "12a" also
			// gives null because the NumberFormatException is swallowed.
			if (string != null && string.length() != 0) {
				try {
					result = Integer.valueOf(string);
				} catch (Exception ex) {
				}
			}
			return result;
		}
	}

	static class NullHandler extends AsyncHandler<Object, Object> {
		@SuppressWarnings("unchecked")
		NullHandler(AsyncListener<?> listener) {
			super((AsyncListener<? super Object>) listener);
		}

		@Override
		Object toResult(Object value) {
			return null;
		}
	}

	static class IdentityHandler<T> extends AsyncHandler<T, T> {
		private T mDefaultValue;

		IdentityHandler(AsyncListener<? super T> listener) {
			super(listener);
		}

		IdentityHandler(AsyncListener<? super T> listener, T defaultValue) {
			super(listener);
			mDefaultValue = defaultValue;
		}

		@Override
		T toResult(T value) {
			// With the one-argument constructor mDefaultValue is null, so a null native value
			// stays null.
			return (value == null) ? mDefaultValue : value;
		}
	}

	static class StringHandler extends AsyncHandler<String, String> {
		private boolean mAllowNull;

		StringHandler(AsyncListener<? super String> listener, boolean allowNull) {
			super(listener);
			mAllowNull = allowNull;
		}

		@Override
		String toResult(String string) {
			// mAllowNull selects which TextUtils normalisation is applied to the native string
			// before delivery.
			return mAllowNull ? TextUtils.toNullIfEmpty(string) : TextUtils.toEmptyIfNull(string);
		}
	}

	AsyncHandler(AsyncListener<? super DATA> listener) {
		super(listener);
	}

	/**
	 * Converts a native result to a result for the final callback.
	 * 
	 * @param strResult
	 *            from the native call, may be null
	 * @return result to provide to the final callback, may be null.
	 */
	abstract DATA toResult(T strResult);

	@Override
	public void resultCallback(int nContext, int nAsyncId, T strResult, int nResult) {
		try {
			MediaControlResult mcResult = MediaControlResult.toResult(nResult);
			DATA result = null;
			if (mcResult == MediaControlResult.SUCCESS) {
				try {
					// A conversion exception is only logged, so the listener still receives the
					// SUCCESS code, paired with a null result.
					result = toResult(strResult);
				} catch (Exception ex) {
					Log.w("AsyncHandler", "Could not convert result: " + strResult, ex);
				}
			}
			// This runs for every result code, so failures also reach the listener, with null
			// data.
			notifyResult(mcResult, result);
		} catch (Exception ex) {
			// Never let an exception escape the callback.
			Log.w("AsyncHandler", "Exception in resultCallback", ex);
		}
	}
}
