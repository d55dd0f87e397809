/*
 * Runs one HTTP request on its own background thread and reports each stage to a Handler as
 * messages whose what is one of the MSG_ codes, with action as arg1 and messageArg2 as arg2. A
 * caller builds the thread, sets the URL, method, body or input stream, headers and flags through
 * the setters, then starts it. run retries failed attempts with growing timeouts, follows 301, 302
 * and 303 redirects itself, and can route requests through a WAP proxy. Running threads are kept
 * in a shared static list so stopAllThreads can reach them, and the stopped field, checked by
 * every copy loop, ends a transfer early.
 */
package cn.cmgame.sdk.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.sdk.util.SdkConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetThread extends Thread {
   private static final String TAG = "NetThread";
   /**
    * Threads join this list at the start of run and leave it when run ends; the copy-on-write list
    * lets stopAllThreads iterate while threads remove themselves.
    */
   private static final List<NetThread> activeThreads = new CopyOnWriteArrayList<>();
   public static final int MSG_START = 4097;
   public static final int MSG_REQUEST_SENT = 4098;
   public static final int MSG_RESPONSE_RECEIVED = 4099;
   public static final int MSG_SUCCESS = 4100;
   public static final int MSG_SAVED_TO_STREAM = 4101;
   public static final int MSG_BODY_SENT = 4102;
   public static final int MSG_UPLOAD_PROGRESS = 4103;
   public static final int MSG_DOWNLOAD_PROGRESS = 4104;
   public static final int MSG_FAILED = 4112;
   public static final int MSG_FAILED_CODE = 4113;
   /**
    * Bits of flags, combined with |: NOTIFY lets postMessage send at all, STOP silences messages
    * and ends the run, each PROGRESS bit lets its progress messages through and changes how the
    * read timeout is set, and SKIP_LONG_READ_TIMEOUT keeps the long read timeout from being
    * applied.
    */
   public static final byte FLAG_NONE = 0;
   public static final int FLAG_NOTIFY = 1;
   public static final int FLAG_STOP = 2;
   public static final int FLAG_UPLOAD_PROGRESS = 4;
   public static final int FLAG_DOWNLOAD_PROGRESS = 8;
   public static final int FLAG_SKIP_LONG_READ_TIMEOUT = 16;
   public static final String METHOD_GET = "GET";
   public static final String METHOD_POST = "POST";
   /**
    * Default for maxAttempts; redirects do not use up attempts, only MAX_REDIRECTS.
    */
   public static final int MAX_RETRIES = 3;
   public static final int MAX_REDIRECTS = 6;
   protected static final int BUFFER_SIZE = 512;
   /**
    * Shared by all threads: the name=value part of the last Set-Cookie header seen on a 200
    * response.
    */
   public static String sessionCookie = null;
   /**
    * Base timeouts in milliseconds, switched together by setShortTimeouts and multiplied by the
    * attempt number in run.
    */
   private static int connectTimeout = 5000;
   private static int readTimeout = 8000;
   private static int longReadTimeout = 15000;
   private static int retryDelay = 2000;
   private int maxAttempts = MAX_RETRIES;
   protected int messageArg2 = -1;
   protected HttpURLConnection connection = null;
   protected int action = -1;
   protected boolean stopped = false;
   protected int flags = FLAG_NOTIFY;
   protected String requestTag = null;
   protected String requestName = null;
   protected byte[] requestBody = null;
   protected Handler mHandler = null;
   protected HashMap<String, String> requestHeaders = null;
   private InputStream requestInput = null;
   private OutputStream responseOutput = null;
   protected String[] alternateUrls = null;
   protected String requestMethod = METHOD_GET;
   protected CharSequence url = null;
   /**
    * Reused by every read and write loop of this thread, so at most 512 bytes move between two
    * progress messages.
    */
   protected byte[] buffer = new byte[BUFFER_SIZE];
   public Object lock = new Object();
   private int redirectCount = 0;

   public static final boolean isValidUrl(String value) {
      return true;
   }

   public NetThread(CharSequence url) {
      this.url = url;
   }

   public NetThread(CharSequence url, byte[] body) {
      this.url = url;
      this.requestBody = body;
   }

   public NetThread(CharSequence url, Handler handler) {
      this.url = url;
      this.mHandler = handler;
   }

   public NetThread(CharSequence url, Handler handler, byte[] body) {
      this.url = url;
      this.requestBody = body;
      this.mHandler = handler;
   }

   /**
    * These fields are static, so the switch affects every thread, including the next attempt of
    * one already running; with short timeouts retries follow each other with no pause.
    */
   public static void setShortTimeouts(boolean shortTimeouts) {
      if(shortTimeouts) {
         connectTimeout = 2000;
         readTimeout = 3000;
         longReadTimeout = 5000;
         retryDelay = 0;
      } else {
         connectTimeout = 5000;
         readTimeout = 8000;
         longReadTimeout = 15000;
         retryDelay = 2000;
      }
   }

   /**
    * Created on first use so addHeader works before any map was set.
    */
   public HashMap<String, String> getRequestHeaders() {
      if(this.requestHeaders == null) {
         this.requestHeaders = new HashMap<String, String>();
      }

      return this.requestHeaders;
   }

   /**
    * Null between attempts, because run disconnects and clears the connection after each one.
    */
   protected Map<String, List<String>> getResponseHeaders() {
      return this.connection != null?this.connection.getHeaderFields():null;
   }

   public void run() {
      // A null or empty URL fails at once with MSG_FAILED, and the thread is never added to
      // activeThreads.
      if(this.url != null && !"".equals(this.url)) {
         android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
         // This is a process-wide setting for HttpURLConnection; with it off, 3xx responses reach
         // the switch below and are followed by hand.
         HttpURLConnection.setFollowRedirects(false);
         activeThreads.add(this);
         int failures = 0;
         Integer failedCode = null;

         // The loop ends when attempts run out or stopped is set by a 200, a 404 or stopSelf; a
         // redirect ends an attempt without counting as a failure.
         while(failures < this.maxAttempts && !this.stopped) {
            int attempt = failures + 1;
            // Once any failure has happened, every later attempt waits first, including one that
            // follows a redirect.
            if(failures > 0) {
               try {
                  Thread.sleep(retryDelay);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

            // Checked at the top of the loop, so six redirects are followed; after the seventh,
            // redirectCount is 7 and the thread fails here without requesting its target or
            // posting the retries-exhausted message.
            if(this.redirectCount > MAX_REDIRECTS) {
               this.postMessage(MSG_FAILED, null);
               activeThreads.remove(this);
               return;
            }

            try {
               this.postMessage(MSG_START, null);
               URL requestUrl = new URL(this.url.toString());
               URL targetUrl;
               // Through the WAP gateway the request goes to the proxy and the real host is sent in X-Online-Host
               if(BillingManager.useWapProxy()) {
                  // For example, a path /a/b with the query x=1 becomes the proxy host followed by
                  // /a/b?x=1.
                  StringBuilder proxyUrl = (new StringBuilder("http://" + SdkConstants.WAP_PROXY_HOST)).append(requestUrl.getPath());
                  String query;
                  if(requestUrl.getQuery() != null) {
                     query = "?" + requestUrl.getQuery();
                  } else {
                     query = "";
                  }

                  targetUrl = new URL(proxyUrl.append(query).toString());
               } else {
                  targetUrl = requestUrl;
               }

               Log.i(TAG, targetUrl.toString());
               this.connection = (HttpURLConnection)targetUrl.openConnection();
               // Content-Length is set before the caller's headers, and the loop below skips any
               // name already set, so a caller's Content-Length cannot replace this one.
               if(this.requestBody != null) {
                  this.connection.setRequestProperty(SdkConstants.HEADER_CONTENT_LENGTH, String.valueOf(this.requestBody.length));
               }

               if(this.requestHeaders != null && !this.requestHeaders.isEmpty()) {
                  Iterator<Entry<String, String>> headers = this.requestHeaders.entrySet().iterator();

                  while(headers.hasNext()) {
                     Entry<String, String> header = headers.next();
                     if(this.connection.getRequestProperty(header.getKey()) == null) {
                        this.connection.setRequestProperty(header.getKey(), header.getValue());
                     }
                  }
               }

               // Set after the caller's headers, so it replaces any X-Online-Host they supplied.
               if(BillingManager.useWapProxy()) {
                  this.connection.setRequestProperty("X-Online-Host", requestUrl.getHost());
               }

               this.connection.setRequestMethod(this.requestMethod);
               // Timeouts grow with each attempt: with the default values the second attempt gets
               // 10000 ms to connect and, unless FLAG_SKIP_LONG_READ_TIMEOUT is set, 30000 ms to
               // read.
               this.connection.setConnectTimeout(connectTimeout * attempt);
               // Without a progress flag the short read timeout is set here, and the long one
               // below replaces it unless FLAG_SKIP_LONG_READ_TIMEOUT is set; with a progress flag
               // and the skip flag both set, neither is applied and the connection keeps its own
               // default.
               if((this.flags & FLAG_DOWNLOAD_PROGRESS) != FLAG_DOWNLOAD_PROGRESS && (this.flags & FLAG_UPLOAD_PROGRESS) != FLAG_UPLOAD_PROGRESS) {
                  this.connection.setReadTimeout(readTimeout * attempt);
               }

               if((this.flags & FLAG_SKIP_LONG_READ_TIMEOUT) != FLAG_SKIP_LONG_READ_TIMEOUT) {
                  this.connection.setReadTimeout(longReadTimeout * attempt);
               }

               this.connection.setDoInput(true);
               this.connection.setDoOutput(true);
               this.connection.connect();
               // A body is written only for POST, and a stream set by setInputStream takes
               // precedence over requestBody.
               if((this.requestBody != null || this.requestInput != null) && this.requestMethod.equals(METHOD_POST)) {
                  this.postMessage(MSG_REQUEST_SENT, null);
                  if(this.requestInput != null) {
                     this.writeStreamToConnection(this.connection.getOutputStream(), this.requestInput);
                  } else {
                     this.writeBytes(this.connection.getOutputStream(), this.requestBody);
                  }

                  this.postMessage(MSG_BODY_SENT, "");
               }

               // Posted before the status is read; getResponseCode below waits for the server's
               // reply.
               this.postMessage(MSG_RESPONSE_RECEIVED, null);
               int responseCode = this.connection.getResponseCode();
               Log.i(TAG, String.valueOf(responseCode));
               switch(responseCode) {
               // -1 means no valid status line; it counts as a failure but leaves failedCode as an
               // earlier attempt set it.
               case -1:
                  ++failures;
                  break;
               case 200:
                  InputStream input = this.connection.getInputStream();
                  // For example, "sid=abc; Path=/" stores "sid=abc"; a cookie with no ';' is not
                  // stored.
                  String cookie = this.connection.getHeaderField("Set-Cookie");
                  if(cookie != null) {
                     int separator = cookie.indexOf(';');
                     if(separator > -1) {
                        sessionCookie = cookie.substring(0, separator);
                     }
                  }

                  // Streaming to the caller's output needs both FLAG_DOWNLOAD_PROGRESS and a
                  // stream set by setOutputStream; otherwise the whole body is buffered and handed
                  // over with MSG_SUCCESS.
                  if((this.flags & FLAG_DOWNLOAD_PROGRESS) == FLAG_DOWNLOAD_PROGRESS && this.responseOutput != null) {
                     this.copyStreamWithProgress(this.responseOutput, input, this.connection.getContentLength());
                     this.postMessage(MSG_SAVED_TO_STREAM, "");
                  } else {
                     byte[] body = this.readStream(input, this.connection.getContentLength());
                     this.postMessage(MSG_SUCCESS, body);
                  }

                  // Ends the loop, so after a success isStopped also reports true.
                  this.stopped = true;
                  break;
               case 301:
               case 302:
               case 303:
                  // A 3xx with no Location repeats the same URL and still counts toward
                  // MAX_REDIRECTS.
                  ++this.redirectCount;
                  String location = this.connection.getHeaderField("Location");
                  if(location != null) {
                     // Resolved against the request's URL: a path keeps its protocol, host and
                     // port, and an absolute URL of any protocol is taken as it is.
                     this.url = new URL(requestUrl, location).toString();
                  }
                  break;
               // A 404 is not retried: MSG_FAILED goes out here and stopped ends the loop.
               case 404:
                  this.stopped = true;
                  this.postMessage(MSG_FAILED, null);
                  ++failures;
                  break;
               default:
                  // Any other status is retried, and its code is kept for MSG_FAILED_CODE in case
                  // the attempts run out.
                  failedCode = responseCode;
                  ++failures;
               }
            } catch (Exception e) {
               // Clears the code, so an exception on the last attempt ends in plain MSG_FAILED
               // even if an earlier attempt received a status.
               failedCode = null;
               ++failures;
            }

            // Each attempt opens a new connection, so this one is released before the loop goes
            // round.
            if(this.connection != null) {
               try {
                  this.connection.disconnect();
                  this.connection = null;
               } catch (Exception e) {
                  ;
               }
            }
         }

         // The final message is posted only when failures reached maxAttempts, and it carries the
         // last kept status when there is one.
         if(failures >= this.maxAttempts) {
            if(failedCode != null) {
               this.postMessage(MSG_FAILED_CODE, failedCode);
            } else {
               this.postMessage(MSG_FAILED, null);
            }
         }

         activeThreads.remove(this);
      } else {
         Log.e(TAG, "URL is null");
         this.postMessage(MSG_FAILED, null);
      }
   }

   /**
    * Nothing is sent unless a handler is set, FLAG_NOTIFY is on and FLAG_STOP is off, and a
    * progress message also needs its own flag; because stopSelf replaces all flags with FLAG_STOP,
    * a stopped thread sends nothing more.
    */
   protected void postMessage(int what, Object payload) {
      if(this.mHandler != null && (this.flags & FLAG_NOTIFY) == FLAG_NOTIFY && (this.flags & FLAG_STOP) != FLAG_STOP) {
         if((this.flags & FLAG_UPLOAD_PROGRESS) == FLAG_UPLOAD_PROGRESS || what != MSG_UPLOAD_PROGRESS) {
            if((this.flags & FLAG_DOWNLOAD_PROGRESS) == FLAG_DOWNLOAD_PROGRESS || what != MSG_DOWNLOAD_PROGRESS) {
               Message message = this.mHandler.obtainMessage(what, this.action, this.messageArg2, payload);
               // For MSG_SUCCESS, the message data holds the first value of each response header,
               // under its name in lower case. The status line comes under a null name and is left out.
               if(what == MSG_SUCCESS) {
                  Map<String, List<String>> headers = this.getResponseHeaders();
                  if(headers != null && headers.size() > 0) {
                     Iterator<Entry<String, List<String>>> iterator = headers.entrySet().iterator();

                     while(iterator.hasNext()) {
                        Entry<String, List<String>> header = iterator.next();
                        List<String> values = header.getValue();
                        if(values != null && values.size() > 0 && header.getKey() != null) {
                           Bundle data = message.getData();
                           String name = header.getKey();
                           String key = name.toLowerCase();
                           data.putString(key, values.get(0));
                        }
                     }
                  }
               }

               this.mHandler.sendMessage(message);
            }
         }
      }

   }

   /**
    * Buffers the whole response in memory; total is the content length, -1 when the server gives
    * none, and is passed unchanged in each int[]{received, total} payload. If stopped turns true
    * mid-read, the bytes read so far are returned as the result.
    */
   protected byte[] readStream(InputStream input, int total) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      int received = 0;

      while(true) {
         int read;
         if((read = input.read(this.buffer)) == -1 || this.stopped) {
            input.close();
            byte[] result = output.toByteArray();
            output.close();
            return result;
         }

         output.write(this.buffer, 0, read);
         received += read;
         int[] progress = new int[]{received, total};
         this.postMessage(MSG_DOWNLOAD_PROGRESS, progress);
      }
   }

   /**
    * Same loop as readStream, but bytes go to the caller's stream, which is flushed and closed at
    * the end, including when stopped cuts it short.
    */
   protected void copyStreamWithProgress(OutputStream output, InputStream input, int total) throws IOException {
      int received = 0;

      while(true) {
         int read;
         if((read = input.read(this.buffer)) == -1 || this.stopped) {
            input.close();
            output.flush();
            output.close();
            return;
         }

         output.write(this.buffer, 0, read);
         received += read;
         int[] progress = new int[]{received, total};
         this.postMessage(MSG_DOWNLOAD_PROGRESS, progress);
      }
   }

   public void setAction(int action) {
      this.action = action;
   }

   public void setAlternateUrls(String[] urls) {
      this.alternateUrls = urls;
   }

   /**
    * Replaces every flag rather than adding one, so passing FLAG_STOP alone also clears
    * FLAG_NOTIFY; any value without FLAG_STOP clears stopped again.
    */
   public void setFlags(int flags) {
      this.flags = flags;
      if((this.flags & FLAG_STOP) == FLAG_STOP) {
         try {
            this.stopped = true;
            // interrupt also cuts short a retry pause that is in progress.
            this.interrupt();
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         this.stopped = false;
      }
   }

   public void setHandler(Handler handler) {
      this.mHandler = handler;
   }

   public void setInputStream(InputStream input) {
      this.requestInput = input;
   }

   /**
    * With zero or less, run makes no attempt and posts the failure message at once, since 0
    * failures already reach the limit.
    */
   public void setMaxAttempts(int maxAttempts) {
      this.maxAttempts = maxAttempts;
   }

   public void setOutputStream(OutputStream output) {
      this.responseOutput = output;
   }

   public void setRequestBody(byte[] body) {
      this.requestBody = body;
   }

   public void setRequestHeaders(HashMap<String, String> headers) {
      this.requestHeaders = headers;
   }

   public void setRequestMethod(String method) {
      this.requestMethod = method;
   }

   public void setRequestName(String name) {
      this.requestName = name;
   }

   public void setRequestTag(String tag) {
      this.requestTag = tag;
   }

   public void setUrl(CharSequence url) {
      this.url = url;
   }

   public void stopSelf() {
      this.setFlags(FLAG_STOP);
   }

   public void addHeader(String name, String value) {
      this.getRequestHeaders().put(name, value);
   }

   public boolean isStopped() {
      return this.stopped;
   }

   /**
    * Signals every listed thread and then empties the list; threads that finish afterwards find
    * nothing to remove.
    */
   public static final void stopAllThreads() {
      Iterator<NetThread> iterator = activeThreads.iterator();

      while(iterator.hasNext()) {
         NetThread thread = iterator.next();
         if(thread != null) {
            thread.stopSelf();
         }
      }

      activeThreads.clear();
   }

   /**
    * Sends the array through the shared buffer and posts int[]{sent, total} after each chunk: a
    * 1200-byte body goes out as 512, 512 and 176 bytes. The output stream is closed at the end,
    * also when stopped ends the loop early.
    */
   protected void writeBytes(OutputStream output, byte[] data) throws IOException {
      int sent = 0;
      int total = data.length;
      ByteArrayInputStream input = new ByteArrayInputStream(data);

      while(true) {
         int read;
         if((read = input.read(this.buffer)) == -1 || this.stopped) {
            output.flush();
            output.close();
            input.close();
            return;
         }

         output.write(this.buffer, 0, read);
         sent += read;
         int[] progress = new int[]{sent, total};
         this.postMessage(MSG_UPLOAD_PROGRESS, progress);
      }
   }

   /**
    * A stream's total length is unknown, so each progress payload holds only the bytes sent so
    * far.
    */
   protected void writeStreamToConnection(OutputStream output, InputStream input) throws IOException {
      int sent = 0;

      while(true) {
         int read;
         if((read = input.read(this.buffer)) == -1 || this.stopped) {
            output.flush();
            output.close();
            input.close();
            return;
         }

         output.write(this.buffer, 0, read);
         sent += read;
         int[] progress = new int[]{sent};
         this.postMessage(MSG_UPLOAD_PROGRESS, progress);
      }
   }
}
