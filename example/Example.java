/*
 * Runs two string requests against one URL with the same cache file: the first fetches the URL and
 * writes the cache, and the second uses ONLY_READ_CACHE to read that entry back. Each listener
 * call creates the shared latch that await then blocks on, so a listener must be made before each
 * await.
 */
import hf.http.FHttpRequest;
import hf.http.data.CacheMode;
import hf.http.ifs.IRequestAsync;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches a URL as text into an encrypted cache file, then reads the same entry back from the cache.
 * Usage: Example URL CACHEFILE (an absolute path)
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: Example URL CACHEFILE");
			System.exit(1);
		}
		FHttpRequest http = FHttpRequest.getInstance("0123456789abcdef", () -> true, "example/1.0");
		// listener runs as an argument before reqString, so the latch exists before any callback
		// can fire.
		http.reqString(args[0], args[1], listener("network"));
		await();
		http.reqString(args[0], args[1], listener("cache"), CacheMode.ONLY_READ_CACHE);
		await();
		System.exit(0);
	}

	private static CountDownLatch done;

	private static void await() throws InterruptedException {
		// On timeout this only prints, and main goes on to the next step.
		if (!done.await(30, TimeUnit.SECONDS)) {
			System.out.println("no answer in 30 s");
		}
	}

	private static IRequestAsync.OnReqStringListener listener(final String name) {
		// Each call replaces the shared latch, so a listener made for an earlier call counts down
		// the new latch.
		done = new CountDownLatch(1);
		return new IRequestAsync.OnReqStringListener() {
			public void onStart(Object tag) {
				System.out.println(name + " onStart");
			}

			public void onResponse(String text, boolean isCache, Object tag) {
				System.out.println(name + " onResponse isCache=" + isCache + ": " + text);
				done.countDown();
			}

			public void onFailure(int code, String msg, Object tag) {
				System.out.println(name + " onFailure " + code + ": " + msg);
				done.countDown();
			}
		};
	}
}
