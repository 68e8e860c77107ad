/*
 * Declares one contract for fetching movie or TV series metadata (text search, details,
 * certifications, cast, poster URLs, poster bitmaps and poster lists) over HTTP, and gives two
 * implementations plus a shared fetch utility. The TV helper fetches XML with getResponseURLConn
 * and passes the bytes to StringUtils parsers. The movie helper fetches JSON with getResponse and
 * parses only the first line of each body. Movie poster calls need an image configuration that is
 * loaded lazily, kept in a static field and mirrored into WDRemoteState. Most network and parse
 * failures are logged and come back as null results instead of exceptions.
 */
package com.selrovik.wdremote.metadata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.metadata.model.MovieDBCastData;
import com.selrovik.wdremote.metadata.model.MovieDBCertification;
import com.selrovik.wdremote.metadata.model.MovieDBConfiguration;
import com.selrovik.wdremote.metadata.model.MovieDBPosterData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchDataList;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public interface MetadataNetworkHelper {
	/**
	 * Two fetch styles: Apache HttpClient returning the raw response, and HttpURLConnection
	 * returning the body as a string.
	 */
	public static class MetadataNetworkHelperUtils {
		private static final String tag = "MetadataNetworkHelperUtils";

		/**
		 * Timeouts are in milliseconds, and each call builds a new DefaultHttpClient. Any
		 * exception thrown by execute is caught and logged, so null means the request failed.
		 * Callers must check the status code and read and close the entity themselves.
		 */
		static HttpResponse getResponse(HttpGet httpget, int connctionTimeOut,
				int socketTimeOut, String httpHeaderAccept) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					connctionTimeOut);
			HttpConnectionParams
					.setSoTimeout(httpParameters, socketTimeOut);
			if (httpHeaderAccept != null) {
				httpget.addHeader("Accept", httpHeaderAccept);
			}

			HttpResponse rep = null;
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient(
					httpParameters);

			try {
				// the query string carries the API key, so only the path is logged
				Log.d(tag, "getResponse: url: " + httpget.getURI().getPath());
				rep = defaultHttpClient.execute(httpget);
				Log.d(tag,
						"getResponse: State Code = "
								+ rep.getStatusLine().getStatusCode());
			} catch (UnsupportedEncodingException e) {
				// The log message is the name of the method at the top of the exception's stack.
				Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
			} catch (ClientProtocolException e) {
				Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
			} catch (Exception e) {
				Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
			}
			return rep;
		}

		/**
		 * Joins all body lines with no separator, trimming each line and dropping empty lines and
		 * lines equal to "null" in any case. For example, lines "  <a>", "", "NULL" and "</a>"
		 * give "<a></a>". On any exception it returns whatever was read so far, so the result is
		 * never null but may be "".
		 */
		static String getResponseURLConn(String url, int connctionTimeOut,
				String httpHeaderAccept) {
			URL metaURL = null;
			HttpURLConnection metaCon = null;
			StringBuffer sb = new StringBuffer();
			InputStream respIn = null;
			BufferedReader xmlReader = null;
			String xmlmetadata = "";
			try {
				metaURL = new URL(url);
				metaCon = (HttpURLConnection) metaURL.openConnection();
				metaCon.setConnectTimeout(connctionTimeOut);
				metaCon.setRequestProperty("Accept", httpHeaderAccept);
				// The reader below uses the platform default charset, because InputStreamReader
				// gets no charset argument.
				metaCon.setRequestProperty("Accept-Charset", "UTF8");

				respIn = metaCon.getInputStream();
				String headerField = metaCon.getHeaderField("Content-Type");
				xmlReader = new BufferedReader(new InputStreamReader(respIn));
				// The loop is entered because xmlmetadata starts as "", and it ends when readLine
				// returns null at end of stream.
				while (xmlmetadata != null) {
					xmlmetadata = xmlReader.readLine();
					if (xmlmetadata != null && xmlmetadata.length() > 0
							&& !xmlmetadata.toLowerCase().equals("null")) {
						sb.append(xmlmetadata.trim());
					}
				}
				// The status code is read only after the body has been consumed.
				Log.i(tag, ">>-----resp_code----------->> " + headerField
						+ " : " + metaCon.getResponseCode());
				Log.i(tag, ">>--------xml-------------->> \n" + sb.toString());

			} catch (Exception e3) {
				Log.e(tag, e3.getMessage(), e3);
			} finally {
				// Any failure while disconnecting or closing is only logged, so it never hides the
				// collected body.
				try {

					if (metaCon != null) {
						metaCon.disconnect();
					}

					if (xmlReader != null) {
						xmlReader.close();
					}

					if (respIn != null) {
						respIn.close();
					}

				} catch (Exception e2) {
					Log.e(tag, e2.getMessage(), e2);
				}
			}
			return sb.toString();
		}
	}

	public MovieDBSearchDataList getDBDataList(String text)
			throws URISyntaxException, IOException;

	public MovieDBSearchData getDBDetails(String pID) throws URISyntaxException, IOException;

	public MovieDBCertification[] getMovieDBCertifications(String pID)
			throws URISyntaxException, IOException;

	public MovieDBCastData[] getDBCast(String pID) throws URISyntaxException, IOException;

	/**
	 * Builds a full image URL from a relative poster path; implementations return it without
	 * fetching the image.
	 */
	public String getDBPosterURL(String posterURL) ;

	public Bitmap getDBPosterSmall(String posterURL) throws URISyntaxException, IOException;

	public List<MovieDBPosterData> getDBPosterList(String pID) throws URISyntaxException, IOException;

	public Bitmap getDBPosterBig(String posterURL) throws URISyntaxException, IOException;
	
	/**
	 * Uses the TV series XML service with an 8000 ms connect timeout. Series ids go into the URL
	 * paths as given.
	 */
	static class TVMetadataNetworkHelper implements MetadataNetworkHelper {
		private static final String tag = "TVMetadataNetworkHelper";
		
		@Override
		public MovieDBSearchDataList getDBDataList(String phrase) 
				throws URISyntaxException, IOException {
			String metadata = null;
			MovieDBSearchDataList movieDataList = null;
			InputStream isTemp = null;
			String movieMetadataURL = "http://thetvdb.com/api/GetSeries.php?seriesname=<SERIES>";
			// Encoding turns $ and \ into percent escapes, so replaceAll cannot read them as group
			// references. The one-argument URLEncoder.encode uses the platform default encoding.
			metadata = movieMetadataURL.replaceAll(
					"<SERIES>",
					URLEncoder.encode(phrase));
			try {
				// getResponseURLConn never returns null, so the body goes straight to the parser,
				// even when it is empty.
				metadata = MetadataNetworkHelperUtils.getResponseURLConn(metadata, 8000, "text/xml");
				isTemp = new ByteArrayInputStream(metadata.getBytes("UTF8"));
				movieDataList = StringUtils.getTVDBSearchData(isTemp);
			} finally {
				if(isTemp != null) {
					isTemp.close();
				}
			}
			return movieDataList;
		}

		/**
		 * An empty body skips parsing and returns null.
		 */
		@Override
		public MovieDBSearchData getDBDetails(String pID) 
				throws URISyntaxException, IOException {
			MovieDBSearchData movieDBMetaData = null;
			InputStream isTemp = null;
			String movieURL = "http://thetvdb.com/data/series/<SERIESID>";
			movieURL = movieURL.replaceAll(
					"<SERIESID>", pID);
			
			String metaData = MetadataNetworkHelperUtils.getResponseURLConn(movieURL, 8000, "text/xml");
			if(metaData != null && metaData.length() > 0){
				try {
					isTemp = new ByteArrayInputStream(metaData.getBytes("UTF8"));
					movieDBMetaData = StringUtils.getTVDBDetailData(isTemp);
				} finally{
					if(isTemp != null)
						isTemp.close();
				}				
			}
			return movieDBMetaData;
		}

		/**
		 * The TV service offers no certifications, so this is always null.
		 */
		@Override
		public MovieDBCertification[] getMovieDBCertifications(String pID) 
				throws URISyntaxException, IOException {
			return null;
		}

		@Override
		public MovieDBCastData[] getDBCast(String pID) 
				throws URISyntaxException, IOException {
			InputStream isTemp = null;
			String castdataURL = "http://thetvdb.com/data/series/<SERIESID>/actors.xml";
			castdataURL = castdataURL.replaceAll(
					"<SERIESID>",
					pID);

			MovieDBCastData[] castList = null;			
			String metaData = MetadataNetworkHelperUtils.getResponseURLConn(castdataURL, 8000, "text/xml");
			
			if(metaData != null && metaData.length() > 0){
				try {
					isTemp = new ByteArrayInputStream(metaData.getBytes("UTF8"));
					castList = StringUtils.getTVDBCastData(isTemp);
				} finally{
					if(isTemp != null)
						isTemp.close();
				}				
			}
			return castList;
		}

		/**
		 * Only prefixes the relative banner path; no network access.
		 */
		@Override
		public String getDBPosterURL(String posterURL)  {
			return "http://thetvdb.com/banners/<POSTERURL>".replaceAll(
					"<POSTERURL>", posterURL);
		}

		/**
		 * inSampleSize 4 decodes at a quarter of the width and height. For example, a 680x1000
		 * banner becomes 170x250. Failures are logged and return null, and decodeStream also gives
		 * null for undecodable data.
		 */
		@Override
		public Bitmap getDBPosterSmall(String posterURL)
				throws URISyntaxException, IOException {
			InputStream is = null;
			HttpURLConnection con = null;
			Bitmap poster = null;

			try {
				String posterURLSmall = "http://thetvdb.com/banners/<POSTERURL>".replaceAll(
						"<POSTERURL>", posterURL);
				Log.d("deng", "poster url = " + posterURLSmall);
				URL ulrn = new URL(posterURLSmall);
				con = (HttpURLConnection) ulrn.openConnection();
				is = con.getInputStream();
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inSampleSize=4;
				poster = BitmapFactory.decodeStream(is, null, options);
			} catch (Exception e4) {
				Log.e(tag, e4.getLocalizedMessage(), e4);
			} finally {
				if(con != null)
				con.disconnect();
				if(is != null)
				is.close();
			}

			return poster;
		}

		/**
		 * Same URL as the small poster but decoded at full size with default options.
		 */
		@Override
		public Bitmap getDBPosterBig(String posterURL)
				throws URISyntaxException, IOException {
			InputStream is = null;
			HttpURLConnection con = null;
			Bitmap poster = null;
			
			try {
				String posterURLSmall = "http://thetvdb.com/banners/<POSTERURL>".replaceAll(
						"<POSTERURL>", posterURL);
				Log.d("deng", "poster url = " + posterURLSmall);
				URL ulrn = new URL(posterURLSmall);
				con = (HttpURLConnection) ulrn.openConnection();
				is = con.getInputStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				poster = BitmapFactory.decodeStream(is, null, options);
			} catch (Exception e4) {
				Log.e(tag, e4.getLocalizedMessage(), e4);
			} finally {
				if(con != null)
					con.disconnect();
				
				if(is != null)
					is.close();
			}
			
			return poster;
		}

		/**
		 * Fetches the series banners.xml and parses it with getTVBannerData. An empty body returns
		 * null.
		 */
		@Override
		public List<MovieDBPosterData> getDBPosterList(String pID)
				throws URISyntaxException, IOException {
			List<MovieDBPosterData> posterList = null;
			InputStream isTemp = null;
			String postersdataURL = "http://thetvdb.com/data/series/<SERIESID>/banners.xml";
			postersdataURL = postersdataURL.replaceAll(
					"<SERIESID>",
					pID);
						
			String metadata = MetadataNetworkHelperUtils.getResponseURLConn(postersdataURL, 8000, "text/xml");
			if(metadata != null && metadata.length() > 0){
				try {
					isTemp = new ByteArrayInputStream(metadata.getBytes("UTF8"));
					posterList = StringUtils.getTVBannerData(isTemp);
				} finally {
					if(isTemp != null) {
						isTemp.close();						
					}
				}			
			}
			return posterList;
		}
	}

	/**
	 * Uses the JSON movie API with 8000 ms connect and socket timeouts and an api_key query
	 * parameter. Ids are put into the MovieDBConstants URL templates with String.replace, which is
	 * literal, not a regex.
	 */
	static class MovieMetadataNetworkHelper implements MetadataNetworkHelper {
		private static final String tag = "MovieMetadataNetworkHelper";
		/**
		 * Static, so every instance of this helper shares it. It is filled by
		 * getMovieDBConfiguration.
		 */
		private static MovieDBConfiguration mConfig = null;
		
		/**
		 * Only a 200 response is parsed. A failed request or any other status returns null.
		 */
		@Override
		public MovieDBSearchDataList getDBDataList(String phrase)
				throws URISyntaxException, IOException {
			MovieDBSearchDataList movieDataList = null;
			StringBuffer params = new StringBuffer();
			params.append("?api_key=YOUR_API_KEY");
			params.append("&query=" + URLEncoder.encode(phrase));

			HttpGet httpget = new HttpGet(MovieDBConstants.MOVIE_DB_SEARCH_URL
					+ params.toString());

			HttpResponse response = MetadataNetworkHelperUtils.getResponse(
					httpget, 8000, 8000, "application/json");

			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = null;
				StringBuffer sb = new StringBuffer();
				BufferedReader br = null;
				InputStream is = null;
				try {
					entity = response.getEntity();
					is = entity.getContent();
					br = new BufferedReader(new InputStreamReader(is));
					// Only the first line is read, so the JSON must arrive on one line. For an
					// empty body, readLine returns null and StringBuffer appends the text "null".
					sb.append(br.readLine());
					movieDataList = StringUtils.getMovieDBSearchData(sb
							.toString());
				} finally {
					if (br != null) {
						br.close();
					}
					if (is != null) {
						is.close();
					}
				}
			}
			return movieDataList;
		}

		@Override
		public MovieDBSearchData getDBDetails(String pID)
				throws URISyntaxException, IOException {
			MovieDBSearchData movieDBMetaData = null;
			StringBuffer params = new StringBuffer();
			params.append("?api_key=YOUR_API_KEY");
			String movieMetadataURL = MovieDBConstants.MOVIE_DB_METADATA_URL;
			movieMetadataURL = movieMetadataURL.replace(
					MovieDBConstants.MOVIE_ID_TAG, pID);
			HttpGet httpget = new HttpGet(movieMetadataURL
					+ params.toString());

			HttpEntity entity = null;
			StringBuffer sb = new StringBuffer();
			HttpResponse returnedMetaData = null;
			BufferedReader br = null;
			InputStream is = null;

			returnedMetaData = MetadataNetworkHelperUtils.getResponse(
					httpget, 8000, 8000, "application/json");
			// This also guards against a missing status line before reading the code.
			if (returnedMetaData != null
					&& returnedMetaData.getStatusLine() != null
					&& returnedMetaData.getStatusLine().getStatusCode() == 200) {
				try {
					entity = returnedMetaData.getEntity();

					is = entity.getContent();
					br = new BufferedReader(new InputStreamReader(is));
					sb.append(br.readLine());
				} finally {
					if (br != null) {
						br.close();
					}
					if (is != null) {
						is.close();
					}
				}
				// Parsing runs after the streams are closed, because the whole first line is
				// already in sb.
				movieDBMetaData = StringUtils.getMovieDBMetaData(sb
						.toString());

			}
			return movieDBMetaData;
		}

		/**
		 * Same request pattern as the search, against the certifications template. Non-200 or
		 * failure returns null.
		 */
		@Override
		public MovieDBCertification[] getMovieDBCertifications(String pID)
				throws URISyntaxException, IOException {
			HttpEntity entity = null;
			StringBuffer params = new StringBuffer();
			params.append("?api_key=YOUR_API_KEY");
			String certdataURL = MovieDBConstants.MOVIE_DB_CERTIFICATIONS;
			certdataURL = certdataURL.replace(MovieDBConstants.MOVIE_ID_TAG, pID);
			HttpGet httpget = new HttpGet(certdataURL + params.toString());

			HttpResponse response = MetadataNetworkHelperUtils.getResponse(
					httpget, 8000, 8000, "application/json");

			MovieDBCertification[] certList = null;
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				BufferedReader br = null;
				InputStream is = null;
				try {
					entity = response.getEntity();
					StringBuffer sb = new StringBuffer();

					is = entity.getContent();
					br = new BufferedReader(new InputStreamReader(is));
					sb.append(br.readLine());

					certList = StringUtils.getMovieDBCertifications(sb
							.toString());
				} finally {
					if (br != null) {
						br.close();
					}
					if (is != null) {
						is.close();
					}

				}
			}

			return certList;
		}

		/**
		 * Fetches the cast list for a movie id. Non-200 or failure returns null.
		 */
		@Override
		public MovieDBCastData[] getDBCast(String pID)
				throws URISyntaxException, IOException {
			HttpEntity entity = null;
			StringBuffer params = new StringBuffer();
			params.append("?api_key=YOUR_API_KEY");
			String castdataURL = MovieDBConstants.MOVIE_DB_CAST_URL;
			castdataURL = castdataURL.replace(MovieDBConstants.MOVIE_ID_TAG, pID);
			HttpGet httpget = new HttpGet(castdataURL + params.toString());
			// Only the path is logged, which keeps the api_key query out of the log.
			Log.d("deng", "get movie db cast url = " + httpget.getURI().getPath());

			HttpResponse response = MetadataNetworkHelperUtils.getResponse(
					httpget, 8000, 8000, "application/json");

			MovieDBCastData[] castList = null;
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				BufferedReader br = null;
				InputStream is = null;
				try {
					entity = response.getEntity();
					StringBuffer sb = new StringBuffer();

					is = entity.getContent();
					br = new BufferedReader(new InputStreamReader(is));
					sb.append(br.readLine());

					castList = StringUtils.getMovieDBCastData(sb
							.toString());
				} finally {
					if (br != null) {
						br.close();
					}
					if (is != null) {
						is.close();
					}

				}

			}
			return castList;
		}

		/**
		 * The URL is the configured image base, then "w500", then the poster path. For example, a
		 * base ending ".../p/" with "/abc.jpg" gives ".../p/w500/abc.jpg". If no configuration is
		 * available, the call on config throws, is caught, and null is returned.
		 */
		@Override
		public String getDBPosterURL(String posterURL) {
			String posterImageURL = null;
			try {
				MovieDBConfiguration config;
				config = getMovieDBConfiguration();
				String posterSize = "w500";
				posterImageURL = config.getmImageURL() + posterSize + posterURL;
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
			return posterImageURL;
		}

		/**
		 * Uses the w154 size. If the configuration is null, getMoviePoster fails inside its try
		 * and returns null.
		 */
		@Override
		public Bitmap getDBPosterSmall(String posterURL)
				throws URISyntaxException, IOException {
			MovieDBConfiguration config = getMovieDBConfiguration();
			return getMoviePoster(posterURL, config, "w154");
		}

		/**
		 * Same as the small poster but with the w500 size.
		 */
		@Override
		public Bitmap getDBPosterBig(String posterURL)
				throws URISyntaxException, IOException {
			MovieDBConfiguration config = getMovieDBConfiguration();
			return getMoviePoster(posterURL, config, "w500");
		}

		/**
		 * Fetches image data for a movie id and parses the first body line with
		 * getMovieDBImageData.
		 */
		@Override
		public List<MovieDBPosterData> getDBPosterList(String pID)
				throws URISyntaxException, IOException {
			List<MovieDBPosterData> posterList = null;
			StringBuffer params = new StringBuffer();
			params.append("?api_key=YOUR_API_KEY");
			String postersdataURL = MovieDBConstants.MOVIE_DB_POSTER_URL;
			postersdataURL = postersdataURL.replace(MovieDBConstants.MOVIE_ID_TAG, pID);
			HttpGet httpget = new HttpGet(postersdataURL + params.toString());
			HttpEntity entity = null;
			InputStream is = null;
			BufferedReader br = null;
			HttpResponse response = MetadataNetworkHelperUtils.getResponse(
					httpget, 8000, 8000, "application/json");
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				StringBuffer sb = new StringBuffer();
				try {
					entity = response.getEntity();
					is = entity.getContent();
					br = new BufferedReader(new InputStreamReader(is));
					sb.append(br.readLine());
				} finally {
					if (br != null) {
						br.close();
					}
					if (is != null) {
						is.close();
					}
				}
				posterList = StringUtils.getMovieDBImageData(sb
						.toString());
			}
			return posterList;
		}

		/**
		 * Resolves in order: the static field, then the WDRemoteState cache, then the config
		 * endpoint. A fetched configuration is cached in WDRemoteState only when it is non-null.
		 * mConfig is assigned even when parsing gives null, so the next call tries again. A failed
		 * request or non-200 status returns null.
		 */
		private synchronized MovieDBConfiguration getMovieDBConfiguration()
				throws URISyntaxException, IOException {
			// Already loaded; nothing to do.
			if (mConfig != null) {

			} else if (WDRemoteState.getCachedConfiguration() != null) {
				mConfig = WDRemoteState.getCachedConfiguration();
			} else {

				StringBuffer params = new StringBuffer();
				params.append("?api_key=YOUR_API_KEY");
				HttpGet httpget = new HttpGet(MovieDBConstants.MOVIE_DB_CONFIG_URL
						+ params.toString());

				HttpEntity entity = null;
				StringBuffer sb = new StringBuffer();

				HttpResponse response = MetadataNetworkHelperUtils
						.getResponse(httpget, 8000, 8000, "application/json");
				if (response != null
						&& response.getStatusLine() != null
						&& response.getStatusLine().getStatusCode() == 200) {
					BufferedReader br = null;
					InputStream is = null;
					try {
						entity = response.getEntity();

						is = entity.getContent();
						br = new BufferedReader(new InputStreamReader(is));
						sb.append(br.readLine());

						MovieDBConfiguration configuration = StringUtils
								.getMovieDBConfiguration(sb.toString());

						if (configuration != null) {
							WDRemoteState
									.setCachedConfiguration(configuration);
						}

						mConfig = configuration;
					} finally {
						if (br != null) {
							br.close();
						}
						if (is != null) {
							is.close();
						}

					}
				}

			}
			return mConfig;
		}

		/**
		 * Decodes the image at base URL + size + path at full resolution. Download or decode
		 * failures are logged and return null, but an IOException from close still propagates.
		 */
		private Bitmap getMoviePoster(String posterURL,
				MovieDBConfiguration config, String size) throws URISyntaxException, IOException {
			InputStream is = null;
			HttpURLConnection con = null;

			Bitmap poster = null;
			try {
				URL ulrn = new URL(config.getmImageURL() + size + posterURL);
				con = (HttpURLConnection) ulrn.openConnection();
				is = con.getInputStream();
				poster = BitmapFactory.decodeStream(is);
			} catch (Exception e4) {
				Log.e(tag, e4.getLocalizedMessage(), e4);
			} finally {
				if (is != null)
					is.close();
				if (con != null)
					con.disconnect();
			}
			return poster;
		}
	}
}
