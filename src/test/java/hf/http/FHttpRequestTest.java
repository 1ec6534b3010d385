/*
 * Exercises the shared FHttpRequest client against a MockWebServer, with a fresh server and
 * temporary folder for each test. Each test queues canned responses, calls the client with an L
 * listener, then blocks on L.next for every callback it expects and checks the pair it gets. Cache
 * tests first fill a file through prime. They then check, from the isCache flag and from
 * getRequestCount or takeRequest, whether a later call was answered from the file or reached the
 * server. The connected flag feeds the client's connectivity check, so tests can simulate having
 * no network, and it is reset after each test.
 */
package hf.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hf.http.data.CacheMode;
import hf.http.ifs.IRequestAsync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Version;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FHttpRequestTest {
	/**
	 * Sent as Last-Modified on cached responses and expected back as If-Modified-Since when the
	 * entry is revalidated.
	 */
	private static final String LM = "Wed, 21 Oct 2015 07:28:00 GMT";
	/**
	 * volatile because the client's connectivity lambda reads it from its own threads while the
	 * test thread changes it.
	 */
	private static volatile boolean connected = true;
	// The library keeps one instance per process, so every test shares it.
	private static final FHttpRequest http = FHttpRequest.getInstance("0123456789abcdef", () -> connected, "abc/1");

	/**
	 * A new server per test, so getRequestCount starts at zero in every test.
	 */
	@Rule public final MockWebServer server = new MockWebServer();
	@Rule public final TemporaryFolder dir = new TemporaryFolder();

	/** Each callback as a list: [text, isCache] or [code, message]. */
	static class L implements IRequestAsync.OnReqStringListener, IRequestAsync.OnReqIOListener, IRequestAsync.OnReqImgListener {
		/**
		 * Callbacks come from the client's threads; the queue hands them to the test thread, which
		 * waits in next.
		 */
		final BlockingQueue<List<Object>> q = new LinkedBlockingQueue<>();
		public void onStart(Object tag) {}
		public void onResponse(String s, boolean isCache, Object tag) { q.add(Arrays.asList(s, isCache)); }
		public void onFailure(int code, String msg, Object tag) { q.add(Arrays.asList(code, msg)); }
		List<Object> next() throws InterruptedException {
			// poll returns null after 10 seconds without a callback, and the test then fails with
			// "no callback".
			List<Object> r = q.poll(10, TimeUnit.SECONDS);
			assertNotNull("no callback", r);
			return r;
		}
	}

	@After
	public void reconnect() {
		connected = true;
	}

	private String url() {
		return server.url("/a").toString();
	}

	private String path(String name) {
		return new File(dir.getRoot(), name).getAbsolutePath();
	}

	private MockResponse ok(String body) {
		return new MockResponse().setBody(body).setHeader("Last-Modified", LM);
	}

	/** Fills the cache at path with body through REQUEST_NETWORK_BY_CACHE. */
	private void prime(String path, String body) throws Exception {
		server.enqueue(ok(body));
		L l = new L();
		http.reqString(url(), path, l);
		// false marks an answer that came from the network, not from the file.
		assertEquals(Arrays.asList(body, false), l.next());
	}

	@Test
	public void reqStringReturnsBodyWithAppendedUserAgent() throws Exception {
		server.enqueue(new MockResponse().setBody("hello"));
		L l = new L();
		http.reqString(url(), l);
		assertEquals(Arrays.asList("hello", false), l.next());
		// The header is OkHttp's default agent, then a space, then the string passed to
		// getInstance.
		assertEquals(Version.userAgent() + " abc/1", server.takeRequest().getHeader("User-Agent"));
	}

	@Test
	public void reqStringByCacheStoresEncryptedAndRevalidates() throws Exception {
		String p = path("s.txt");
		prime(p, "hello");
		// The file must not hold the plain body text.
		assertNotEquals("hello", new String(Files.readAllBytes(new File(p).toPath()), "UTF-8"));
		// A second file, named after the cache path plus ".0", is written next to it.
		assertTrue(new File(p + ".0").exists());
		server.enqueue(new MockResponse().setResponseCode(304));
		L l = new L();
		http.reqString(url(), p, l);
		// The callback for the 304 is consumed, but its values are not checked.
		l.next();
		// This takes prime's request, so the next take is the revalidation.
		server.takeRequest();
		assertEquals(LM, server.takeRequest().getHeader("If-Modified-Since"));
	}

	/** Fills the cache through mode, then answers the second call with second: the cache must answer it. */
	private void secondCallReadsCache(CacheMode mode, MockResponse second) throws Exception {
		// The file is named after the mode, so each mode uses its own cache file.
		String p = path(mode + ".txt");
		server.enqueue(ok("v1"));
		// Both responses are queued up front; the second call gets second and must still answer
		// "v1" from the cache.
		server.enqueue(second);
		L l = new L();
		http.reqString(url(), p, l, mode);
		assertEquals(Arrays.asList("v1", false), l.next());
		http.reqString(url(), p, l, mode);
		assertEquals(Arrays.asList("v1", true), l.next());
	}

	@Test
	public void notModifiedReadsCache() throws Exception {
		secondCallReadsCache(CacheMode.REQUEST_NETWORK_NOT_MODIFIED_READ_CACHE, new MockResponse().setResponseCode(304));
	}

	@Test
	public void failedRequestReadsCache() throws Exception {
		secondCallReadsCache(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE, new MockResponse().setResponseCode(500));
	}

	@Test
	public void onlyReadCacheSendsNoRequest() throws Exception {
		String p = path("o.txt");
		prime(p, "v1");
		L l = new L();
		http.reqString(url(), p, l, CacheMode.ONLY_READ_CACHE);
		assertEquals(Arrays.asList("v1", true), l.next());
		// The single request is prime's, so the cache-only call sent nothing.
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void cacheThenNetworkAnswersTwice() throws Exception {
		String p = path("c.txt");
		prime(p, "v1");
		server.enqueue(ok("v2"));
		L l = new L();
		http.reqString(url(), p, l, CacheMode.CACHE_THEN_REQUEST_NETWORK);
		// Both answers reach the same listener: the cached one first, then the fresh one.
		assertEquals(Arrays.asList("v1", true), l.next());
		assertEquals(Arrays.asList("v2", false), l.next());
	}

	@Test
	public void noneCacheSkipsNetworkWhenCached() throws Exception {
		String p = path("n.txt");
		server.enqueue(ok("v1"));
		L l = new L();
		http.reqString(url(), p, l, CacheMode.NONE_CACHE_REQUEST_NETWORK);
		assertEquals(Arrays.asList("v1", false), l.next());
		http.reqString(url(), p, l, CacheMode.NONE_CACHE_REQUEST_NETWORK);
		assertEquals(Arrays.asList("v1", true), l.next());
		// Only the first call reached the server; the second found the file and skipped the
		// network.
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void reqIOSavesBytes() throws Exception {
		String p = path("io.bin");
		// Zero and -1 bytes check that binary data passes through unchanged.
		server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {1, 2, 3, 0, -1})));
		L l = new L();
		http.reqIO(url(), p, l, CacheMode.REQUEST_NETWORK_BY_CACHE);
		// For reqIO the text slot carries the saved file path.
		assertEquals(Arrays.asList(p, false), l.next());
		assertTrue(Arrays.equals(new byte[] {1, 2, 3, 0, -1}, Files.readAllBytes(new File(p).toPath())));
		assertFalse("file left open", isOpen(new File(p).getCanonicalPath()));
	}

	/** Whether this process still holds a descriptor on sPath; always false where /proc is missing. */
	private static boolean isOpen(String sPath) {
		File[] fds = new File("/proc/self/fd").listFiles();
		// listFiles returns null where /proc/self/fd does not exist, and the loop then runs zero
		// times.
		for (File fd : fds == null ? new File[0] : fds) {
			try {
				// Each entry is a link to the opened file; links that cannot be read are skipped.
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(sPath)) return true;
			} catch (IOException e) {
			}
		}
		return false;
	}

	@Test
	public void reqImgSavesThenAnswersFromFile() throws Exception {
		String p = path("img.png");
		server.enqueue(new MockResponse().setBody("PNG"));
		L l = new L();
		http.reqImg(url(), p, l);
		assertEquals(Arrays.asList(p, false), l.next());
		http.reqImg(url(), p, l);
		// The second call is answered from the saved file, as the count of 1 confirms.
		assertEquals(Arrays.asList(p, true), l.next());
		assertEquals(1, server.getRequestCount());
		assertEquals("PNG", new String(Files.readAllBytes(new File(p).toPath()), "UTF-8"));
	}

	@Test
	public void postObjectSendsMultipart() throws Exception {
		File f = dir.newFile("up.txt");
		Files.write(f.toPath(), "filedata".getBytes("UTF-8"));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("name", "abc");
		// A File value must become a file part with its filename; a String becomes a plain field.
		m.put("file", f);
		server.enqueue(new MockResponse().setBody("done"));
		L l = new L();
		http.postObject(url(), l, m);
		assertEquals(Arrays.asList("done", false), l.next());
		RecordedRequest r = server.takeRequest();
		String body = r.getBody().readUtf8();
		assertEquals("POST", r.getMethod());
		assertTrue(r.getHeader("Content-Type").startsWith("multipart/form-data"));
		assertTrue(body, body.contains("name=\"name\"") && body.contains("abc"));
		assertTrue(body, body.contains("name=\"file\"; filename=\"up.txt\"") && body.contains("filedata"));
	}

	@Test
	public void postObjectFormLeavesOutEmptyValues() throws Exception {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("a", "1");
		// The empty value for b must be left out, giving the body "a=1".
		m.put("b", "");
		server.enqueue(new MockResponse().setBody("done"));
		L l = new L();
		// The existing q=1 query must survive, and a uuid parameter is added to the URL.
		http.postObjectForm(server.url("/a?q=1").toString(), l, m);
		assertEquals(Arrays.asList("done", false), l.next());
		RecordedRequest r = server.takeRequest();
		assertEquals("1", r.getRequestUrl().queryParameter("q"));
		assertNotNull(r.getRequestUrl().queryParameter("uuid"));
		assertEquals("application/x-www-form-urlencoded", r.getHeader("Content-Type"));
		assertEquals("a=1", r.getBody().readUtf8());
	}

	@Test
	public void listenersOnSameUrlShareOneRequest() throws Exception {
		// The 300 ms header delay keeps the first request in flight while the second call is made
		// for the same URL.
		server.enqueue(new MockResponse().setBody("x").setHeadersDelay(300, TimeUnit.MILLISECONDS));
		L l1 = new L(), l2 = new L();
		http.reqString(url(), l1);
		http.reqString(url(), l2);
		assertEquals(Arrays.asList("x", false), l1.next());
		assertEquals(Arrays.asList("x", false), l2.next());
		// Both listeners got "x" from one request.
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void badArgumentsGiveParamsError() throws Exception {
		L l = new L();
		// Each bad call answers -1 at once: an empty URL, an empty cache path with a caching mode,
		// and a null map.
		http.reqString("", l);
		assertEquals(Arrays.asList(-1, "参数错误"), l.next());
		http.reqString(url(), "", l, CacheMode.REQUEST_NETWORK_BY_CACHE);
		assertEquals(Arrays.asList(-1, "参数错误"), l.next());
		http.postObjectForm(url(), l, null);
		assertEquals(Arrays.asList(-1, "参数错误"), l.next());
		// None of the three calls reached the server.
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void noNetworkFailsOrFallsBackToCache() throws Exception {
		String p = path("nn.txt");
		prime(p, "v1");
		connected = false;
		L l = new L();
		http.reqString(url(), l);
		// With connected false, a call without a cache answers code -4; only the code is checked.
		assertEquals(-4, l.next().get(0));
		http.reqString(url(), p, l, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
		// The same loss of network falls back to prime's cached "v1".
		assertEquals(Arrays.asList("v1", true), l.next());
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void missingCacheAndServerErrorFail() throws Exception {
		L l = new L();
		// A missing cache file answers -3.
		http.reqString(url(), path("none.txt"), l, CacheMode.ONLY_READ_CACHE);
		assertEquals(Arrays.asList(-3, "文件错误"), l.next());
		server.enqueue(new MockResponse().setResponseCode(404));
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is captured to check what the client logs for the 404.
		System.setOut(new PrintStream(log, true));
		try {
			http.reqString(url(), l);
			// A 404 answers -2.
			assertEquals(Arrays.asList(-2, "服务器出错"), l.next());
		} finally {
			// Restored in finally so that a failed assert does not leave output redirected for
			// later tests.
			System.setOut(out);
		}
		assertTrue(log.toString().contains("Http 404"));
	}

	@Test
	public void gbkTextSurvivesNetworkAndCache() throws Exception {
		String p = path("gbk.txt");
		// The GBK bytes must be decoded using the charset in the header.
		server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain; charset=GBK")
				.setBody(new Buffer().writeString("中文内容", Charset.forName("GBK"))));
		L l = new L();
		http.reqString(url(), p, l);
		assertEquals(Arrays.asList("中文内容", false), l.next());
		http.reqString(url(), p, l, CacheMode.ONLY_READ_CACHE);
		// Reading the cache back yields the same text as the network answer.
		assertEquals(Arrays.asList("中文内容", true), l.next());
	}
}
