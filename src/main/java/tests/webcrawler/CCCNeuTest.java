/*
 * Runs a fixed sequence of GET and POST requests against a web application through one HTTP
 * client, saving each response body to a file and printing the cookies held after each step. All
 * requests share one cookie store and a lax redirect strategy, so cookies set by earlier responses
 * go out with later requests and redirects are followed for POST as well as GET. The order of the
 * steps therefore matters. Status codes are not checked, and any exception ends the sequence with
 * a printed stack trace before the client is closed.
 */
package tests.webcrawler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;

public class CCCNeuTest {

	public static String TEST_VIN = "";

	public static void main(String[] args) {
		
		CCCNeuTest.fullCommTest();

	}
	
	private static void fullCommTest() {
		// Output files go under a doc folder relative to the working directory; writeToFile does
		// not create missing folders.
		String basePath = "doc" + File.separatorChar + "" + File.separatorChar;
		// Create a custom response handler
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

			@Override
			public String handleResponse(
					final HttpResponse response) throws ClientProtocolException, IOException {
				// The status code is read but its value is discarded, so error pages come back
				// like successful ones; a response without an entity yields null.
				response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				return entity != null ? EntityUtils.toString(entity) : null;
			}
		};
		CookieStore cookieStore = new BasicCookieStore();
		// LaxRedirectStrategy follows redirects for POST too, and the shared cookie store carries
		// session cookies from step to step.
		CloseableHttpClient httpclient = HttpClientBuilder.create()
				.setRedirectStrategy(new LaxRedirectStrategy())
				.setDefaultCookieStore(cookieStore)
				.build();
		try {
			HttpGet httpGet = new HttpGet("https://ccc.hyundai.com/nxui/ccc/index.html");
			System.out.println("Executing request " + httpGet.getRequestLine());
			String responseBody = httpclient.execute(httpGet, responseHandler);
			writeToFile(responseBody, basePath + "step1_startResult.html");
			
			// The cookie dump after each step shows what the previous responses have left in the
			// store.
			List<Cookie> cookies = cookieStore.getCookies();
			if (cookies.size() > 0) {
				System.out.println("Cookies: ");
				for (Cookie cookie: cookies) {
					System.out.println("   " + cookie.toString());
				}
			} else {
				System.out.println("Keine Cookies im Store");
			}
			
			httpGet = new HttpGet("");
			System.out.println("Executing request " + httpGet.getRequestLine());
			responseBody = httpclient.execute(httpGet, responseHandler);
			writeToFile(responseBody, basePath + "");
			
			cookies = cookieStore.getCookies();
			if (cookies.size() > 0) {
				System.out.println("Cookies: ");
				for (Cookie cookie: cookies) {
					System.out.println("   " + cookie.toString());
				}
			} else {
				System.out.println("Keine Cookies im Store");
			}
			String jsession123 = "testsatAAAAA_AAADAS";
			// The XML parameter body carries jsession123 as the value of the parameter with that
			// id; no Content-Type header is set on this request, so the entity's own text/plain
			// type is used.
			StringEntity postData = new StringEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
					"<Root xmlns=\"http://www.nexacroplatform.com/platform/dataset\">\n" + 
					"\t<Parameters>\n" + 
					"\t\t<Parameter id=\"jsession123\">"+jsession123+"</Parameter>\n" + 
					"\t</Parameters>\n" + 
					"</Root>");
			
			HttpUriRequest httpPost = RequestBuilder.post().setUri(new URI("https://ccc.hyundai.com/login/loginCheck.do"))
					.setEntity(postData)
					.build();
			System.out.println("Executing request " + httpPost.getRequestLine());
			responseBody = httpclient.execute(httpPost, responseHandler);
			writeToFile(responseBody, basePath + "step3_loginCheck.html");
			
			cookies = cookieStore.getCookies();
			if (cookies.size() > 0) {
				System.out.println("Cookies: ");
				for (Cookie cookie: cookies) {
					System.out.println("   " + cookie.toString());
				}
			} else {
				System.out.println("Keine Cookies im Store");
			}
			
			
			postData = new StringEntity("" + jsession123 + "");
			// Unlike the previous POST, this one declares text/xml and sends the start page as
			// Referer.
			httpPost = RequestBuilder.post().setUri(new URI("https://ccc.hyundai.com/login/selectUserLogin.do"))
					.setEntity(postData)
					.setHeader("Content-Type", "text/xml")
					.setHeader("Referer", "https://ccc.hyundai.com/nxui/ccc/index.html")
					.build();
					
					
			System.out.println("Executing request " + httpPost.getRequestLine());
			responseBody = httpclient.execute(httpPost, responseHandler);
			writeToFile(responseBody, basePath + "step4_selectUserLogin.html");
			
			cookies = cookieStore.getCookies();
			if (cookies.size() > 0) {
				System.out.println("Cookies: ");
				for (Cookie cookie: cookies) {
					System.out.println("   " + cookie.toString());
				}
			} else {
				System.out.println("Keine Cookies im Store");
			}
			
			httpGet = new HttpGet("https://ccc.hyundai.com/common/login/sso.do");
			System.out.println("Executing request " + httpGet.getRequestLine());
			responseBody = httpclient.execute(httpGet, responseHandler);
			writeToFile(responseBody, basePath + "step5_sso.html");
			
			cookies = cookieStore.getCookies();
			if (cookies.size() > 0) {
				System.out.println("Cookies: ");
				for (Cookie cookie: cookies) {
					System.out.println("   " + cookie.toString());
				}
			} else {
				System.out.println("Keine Cookies im Store");
			}
			
			postData = new StringEntity("" + jsession123 + "");
			httpPost = RequestBuilder.post().setUri(new URI("https://ccc.hyundai.com/profile/distributor/selectDummy.do"))
					.setEntity(postData)
					.setHeader("Content-Type", "text/xml")
					.setHeader("Referer", "https://ccc.hyundai.com/nxui/ccc/index.html")
					.build();
					
			System.out.println("Executing request " + httpPost.getRequestLine());
			responseBody = httpclient.execute(httpPost, responseHandler);
			writeToFile(responseBody, basePath + "step6_selectDummy.html");
			
			cookies = cookieStore.getCookies();
			if (cookies.size() > 0) {
				System.out.println("Cookies: ");
				for (Cookie cookie: cookies) {
					System.out.println("   " + cookie.toString());
				}
			} else {
				System.out.println("Keine Cookies im Store");
			}
			
			
			// The last step goes to a different host and port; the cookie store only sends cookies
			// whose domain matches that host.
			httpGet = new HttpGet("https://service.hyundai-motor.com:444/na/ccc/entry.action");
					
					
			System.out.println("Executing request " + httpGet.getRequestLine());
			responseBody = httpclient.execute(httpGet, responseHandler);
			writeToFile(responseBody, basePath + "step7_entry.action.html");
			
			cookies = cookieStore.getCookies();
			if (cookies.size() > 0) {
				System.out.println("Cookies: ");
				for (Cookie cookie: cookies) {
					System.out.println("   " + cookie.toString());
				}
			} else {
				System.out.println("Keine Cookies im Store");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException ioExeption) {
			ioExeption.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}  finally {
			// The client is closed on every path, which also releases its connections.
			try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Writes content to filePath with the platform default charset, replacing any existing file.
	 * An IOException is printed and not passed to the caller, so a failed write leaves no sign
	 * beyond the stack trace.
	 */
	public static void writeToFile(String content, String filePath) {

		File output = new File(filePath);
		BufferedWriter out = null;

		try {
			out = new BufferedWriter(new FileWriter(output));
			out.write(content);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// out stays null when the FileWriter could not be opened, so only an opened writer is
			// closed; close errors are ignored.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
