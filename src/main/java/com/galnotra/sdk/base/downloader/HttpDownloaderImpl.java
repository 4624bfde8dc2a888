/*
 * Implements the HttpDownloader contract over HttpURLConnection with three requests: a HEAD
 * request that reads a remote file's byte length, a ranged GET that copies bytes into a caller's
 * array, and a POST to a lookup endpoint that answers with a download url and md5. init must run
 * first, because it stores the Context that each connectivity check reads and builds the TLS
 * context and hostname verifier that each HTTPS connection is given. Each public request first
 * checks connectivity, then reports through a Result whose errCode is 0 on success and whose
 * params carry the values. Failure messages end with the host and its freshly resolved address.
 */
package com.galnotra.sdk.base.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HttpDownloaderImpl implements HttpDownloader
{
    private final static String TAG = "HttpDownloaderImpl";

    private final static String METHOD_POST = "POST";
    private final static String METHOD_GET  = "GET";

    /**
     * Held weakly so this object does not keep the Context from being collected; once it is gone,
     * or before init, every connectivity check returns errCode -2.
     */
    private WeakReference<Context> mContextRef = null;

    /**
     * Set only by init; all three connection paths read these for HTTPS, so a request made before
     * init has no socket factory to use.
     */
    private SSLContext      mSSLContext      = null;
    private HostnameVerifier mHostnameVerifier = null;

    /**
     * Milliseconds, as HttpURLConnection expects, applied to each connection opened here; zero
     * means the platform's infinite timeout.
     */
    private int mConnectTimeout;
    private int mReadTimeout;

    // cdn check
    private final static String CDN_CHECK_HOST         = System.getProperty("downloader.cdn.host", "files.mirror.example");
    /**
     * Host and port come from system properties when set, else the defaults; the port is reused
     * when the lookup is retried against bare IP addresses.
     */
    private final static int    CDN_CHECK_PORT         = Integer.getInteger("downloader.cdn.port", 8086);
    private final static String FILE_REQUEST_CDN_CHECK = "/cdn/download";

    // dns http configuration
    private final static String HTTP_DNS_URL = System.getProperty("downloader.httpdns.url", "https://203.107.1.1/%s/d?host=%s");
    /**
     * HTTP_DNS_URL has two %s slots, which getAvailableCdn fills with this account id first and
     * the lookup host second.
     */
    private final static String HTTP_DNS_ACCOUNT_ID = "YOUR_HTTPDNS_ACCOUNT_ID";

    /**
     * Timeouts are stored as given with no range check; init must still be called before any
     * request.
     */
    HttpDownloaderImpl(int connectTimeout, int readTimeout)
    {
        mConnectTimeout = connectTimeout;
        mReadTimeout    = readTimeout;
    }

    @Override
    public void init(Context context)
    {
        // Fails fast with a NullPointerException instead of storing a null reference that would
        // fail later inside the connectivity check.
        Objects.requireNonNull(context, "context should not be null");
        mContextRef = new WeakReference<>(context);

        // ssl related, uses the system's default certificate and hostname checks
        try
        {
            mHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

            mSSLContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults, so
            // certificate checks are the system's own.
            mSSLContext.init(null, null, new SecureRandom());
        }
        catch (NoSuchAlgorithmException e)
        {
            // Both checked exceptions are rethrown unchecked, so a platform without TLS makes init
            // itself fail.
            throw new RuntimeException(e);
        }
        catch (KeyManagementException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Releases nothing; the context reference and TLS objects stay until this object is dropped.
     */
    @Override
    public void uninit()
    {

    }

    /**
     * 网络文件大小查询
     */
    @Override
    public HttpDownloader.Result getRemoteFileLength(URL url, int retry, DownloadTask.Config config)
    {
        // Starts the retry chain with no earlier error, so a negative retry here yields the
        // generic over-retry result.
        return getRemoteFileLengthImpl(url, retry, config, null);
    }

    /**
     * Retries by recursion: each retrying failure calls back with retry minus one and the Result
     * it just built, and once retry is below zero that last Result is returned. With retry = 2 the
     * attempts run at 2, 1 and 0, then the call at -1 returns the third attempt's error. The
     * connectivity check repeats on each attempt without waiting, and a failed check ends the
     * chain at once.
     */
    private Result getRemoteFileLengthImpl(URL url, int retry, DownloadTask.Config config, Result errorResult)
    {
        // 先判断网络可不可用
        Result result = checkNetworkInfoByWait(false, (config == null ? false : config.isAllowUseMobile()));
        if (!result.isSuccess())
            return result;

        Result ret = new Result();
        // Bad arguments throw here, unlike downloadRemoteToBuffer which returns errCode 3 for the
        // same input.
        if (null == url)
        {
            // 直接抛异常，参数错误
            throw new IllegalArgumentException("Url malformed");
        }
        String protocol = url.getProtocol();
        if (!protocol.equals("http") && !protocol.equals("https"))
        {
            // 直接抛异常，参数错误
            throw new IllegalArgumentException("Url's protocol is not http or https");
        }

        if (retry < 0)
        {
            if (errorResult == null)
            {
                ret.errCode = -2;
                ret.errMsg  = "get file length over retry";
            }
            else
            {
                ret = errorResult;
            }
            return ret;
        }

        // 执行
        HttpURLConnection connection = null;
        try
        {
            long fileSize = -1;
            connection = (HttpURLConnection)url.openConnection();
            if (connection instanceof HttpsURLConnection)
            {
                ((HttpsURLConnection) connection).setSSLSocketFactory(mSSLContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(mHostnameVerifier);
            }
            // HEAD fetches headers only; identity encoding keeps the server from compressing, so
            // Content-Length is the raw file size.
            connection.setRequestMethod("HEAD");

            connection.setRequestProperty("Accept-Encoding", "identity");

            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);
            int responseCode = connection.getResponseCode();
            // A wrong status code fails without retrying; only a bad length or an IOException
            // consumes a retry.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)
            {
                ret.errCode = -2;
                ret.errMsg  = "Http response error: code = " + responseCode + getDiagnoseString(url);
                LOGRE(ret.errMsg);
            }
            else
            {
                try
                {
                    // A missing header gives null, and parseLong(null) throws
                    // NumberFormatException, which leaves fileSize at -1 and so goes to the retry
                    // branch below.
                    String sLength = connection.getHeaderField("Content-Length");
                    fileSize = Long.parseLong(sLength);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }

                if (fileSize <= 0)
                {
                    onHttpRequestFailed(url, -2);
                    ret.errCode = -2;
                    ret.errMsg  = "Http reponse length error: length = " + fileSize + getDiagnoseString(url);
                    LOGRE(ret.errMsg);

                    // call me again.
                    return getRemoteFileLengthImpl(url, retry -1, config, ret);
                }
                else
                {
                    ret.errCode = 0;
                    // The caller reads the size from params under the key "length".
                    ret.params.putLong("length", fileSize);
                }
            }
        }
        catch (IOException e)
        {
            LOGRE("warning: request to url %s, error = %s", url.getHost(), e.getMessage());
            ret.errCode = -2;
            ret.errMsg  = "IO problem: " + e.getMessage() + getDiagnoseString(url);

            // call me again.
            return getRemoteFileLengthImpl(url, retry-1, config, ret);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return ret;
    }

    /**
     * 下载网络内容到缓冲区
     */
    @Override
    public HttpDownloader.Result downloadRemoteToBuffer(URL url, long start, long end, byte[] buffer, DownloadTask.Config config, BufferDownloadCallback callback)
    {
        // 先判断网络可不可用
        Result result = checkNetworkInfoByWait(true, (config == null ? false : config.isAllowUseMobile()));
        // Unlike the length query, this check waits: when offline it sleeps 1.5 seconds and checks
        // once more before failing.
        if (!result.isSuccess())
            return result;

        Result ret = new Result();
        // The range is inclusive at both ends, so start 0 and end 1023 need a buffer of at least
        // 1024 bytes.
        if (url == null || buffer == null || buffer.length < end - start + 1)
        {
            ret.errCode = 3;
            return ret;
        }
        String protocol = url.getProtocol();
        if (!protocol.equals("http") && !protocol.equals("https"))
        {
            ret.errCode = 3;
            return ret;
        }

        // 执行
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)url.openConnection();
            if (connection instanceof HttpsURLConnection)
            {
                ((HttpsURLConnection) connection).setSSLSocketFactory(mSSLContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(mHostnameVerifier);
            }
            connection.setRequestMethod(METHOD_GET);
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);
            // Asks only for the inclusive span start to end; the status check below decides
            // whether the answer can be used.
            connection.setRequestProperty ("Range", "bytes=" + start + "-" + end);
            int responseCode = connection.getResponseCode();
            // a 200 answer carries the file from its first byte, so it only fits a range that starts there
            if ((responseCode != HttpURLConnection.HTTP_OK || start != 0) && responseCode != HttpURLConnection.HTTP_PARTIAL)
            {
                // So 206 is accepted for any start, while 200 passes only when start is 0.
                ret.errCode = -2;
                ret.errMsg  = "Http response error: code = " + responseCode + getDiagnoseString(url);
                LOGRE(ret.errMsg);
            }
            else
            {
                BufferedInputStream stream = null;
                try
                {
                    stream = new BufferedInputStream(connection.getInputStream());
                    byte[] buf = new byte[1024];
                    int bytesRead = 0;
                    int copyIndex = 0;
                    // Copies in chunks of up to 1024 bytes until end of stream; a chunk that would
                    // run past the end of buffer is dropped whole and the loop stops, e.g. a
                    // 1500-byte buffer after 1024 copied bytes cannot take another full 1024-byte
                    // chunk, so copying stops at 1024.
                    while ((bytesRead = stream.read(buf, 0, buf.length)) >= 0)
                    {
                        int newCopyIndex = copyIndex + bytesRead;
                        if (newCopyIndex <= buffer.length)
                        {
                            System.arraycopy(buf, 0, buffer, copyIndex, bytesRead);
                            // The callback receives each chunk's half-open span in buffer, first 0
                            // to 1024, then 1024 to 2048, and so on.
                            if (callback != null)
                                callback.onWritingToBuffer(copyIndex, newCopyIndex);
                            copyIndex = newCopyIndex;
                        }
                        else
                            break;
                    }
                    // Success needs at least end - start + 1 bytes; with start 100 and end 199
                    // that is 100 bytes. More bytes are accepted when buffer has room for them.
                    if (copyIndex < end - start + 1)
                    {
                        ret.errCode = -2;
                        ret.errMsg  = "Http response too short: " + copyIndex + " of " + (end - start + 1) + " bytes" + getDiagnoseString(url);
                        LOGRE(ret.errMsg);
                    }
                    else
                        ret.errCode = 0;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    ret.errCode = -2;
                    ret.errMsg  = "IO problem: " + e.getMessage() + getDiagnoseString(url);
                    LOGRE(ret.errMsg);
                }
                finally
                {
                    // The stream is closed here, before the outer finally disconnects the
                    // connection.
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ret.errCode = -2;
            ret.errMsg  = "IO problem: " + e.getMessage() + getDiagnoseString(url);
            LOGRE(ret.errMsg);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return ret;
    }

    @Override
    public HttpDownloader.Result getAvailableCdn(String fileName, int maxFailCount)
    {
        // check network firstly
        Result result = checkNetworkInfoByWait(false, true);
        if (!result.isSuccess())
            return result;

        Result ret = new Result();
        // A maxFailCount of zero is valid; only negatives are rejected.
        if (null == fileName || fileName.length() <= 0 || maxFailCount < 0)
        {
            ret.errCode = 3;
            return ret;
        }

        StringBuilder sb = new StringBuilder();
        // Builds a form body such as file=a.zip&retry=3&pack_name=..., URL-encoded with the
        // platform's default charset.
        sb.append("file=").append(URLEncoder.encode(fileName));
        sb.append("&retry=").append(maxFailCount);

        WeakReference<Context> weakContext = mContextRef;
        if (null == weakContext)
        {
            ret.errCode = -2;
            return ret;
        }
        else
        {
            Context context = weakContext.get();
            if (context != null)
            {
                String packageName = context.getPackageName();
                sb.append("&pack_name=");
                sb.append(URLEncoder.encode(packageName));
            }
        }

        String params = sb.toString();

        // 先直接调用接口请求
        result = new Result();
        try
        {
            // The first attempt goes to the lookup host by name.
            result = sendHttpRequestSync(METHOD_POST, new URL("https", CDN_CHECK_HOST, CDN_CHECK_PORT, FILE_REQUEST_CDN_CHECK), params);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            result.errCode = 3;
            result.errMsg  = "url malformed";
        }

        // Any body that parses is returned as it is, even one carrying an error object or lacking
        // url or md5; only an empty or unparsable body falls through to the address lookup.
        if (result.isSuccess())
        {
            // parse json
            ret = parseFromResponse(result.params.getString("response"));
            if (ret != null)
                return ret;
        }
        else if (result.errCode != -2)
        {
            // 不是网络请求错误，直接返回
            return result;
        }

        // 采用httpdns查询ip
        Result httpResult = new Result();
        try
        {
            // When the host name fails, its addresses are fetched with a GET to the HTTP DNS
            // endpoint.
            httpResult = sendHttpRequestSync(METHOD_GET,
                    new URL(String.format(HTTP_DNS_URL, HTTP_DNS_ACCOUNT_ID, CDN_CHECK_HOST)), null);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            httpResult.errCode = 3;
        }

        // Only a network failure stops here; other errors go on to parsing, which finds no
        // addresses.
        if (httpResult.errCode == -2)
        {
            // http dns 请求错误，直接不用请求了
            return httpResult;
        }

        // parse json
        List<String> ipList = new ArrayList<>();
        try
        {
            String response = httpResult.params.getString("response");
            if (response != null && response.length() > 0)
            {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("ips"))
                {
                    JSONArray array = jsonObject.optJSONArray("ips");
                    if (array != null && array.length() > 0)
                    {
                        for (int index = 0; index < array.length(); index++)
                        {
                            String ip = array.optString(index);
                            if (ip != null && ip.length() > 0)
                            {
                                ipList.add(ip);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // 如果list还是空，则没有解析出来
        if (ipList.isEmpty())
        {
            // The lookup Result is reused with errCode -2 so the caller sees a network-style
            // failure.
            httpResult.errCode = -2;
            return httpResult;
        }

        // 逐个拿ip对于进行检查
        for (String ip : ipList)
        {
            Result tempResult = new Result();
            try
            {
                tempResult = sendHttpRequestSync(METHOD_POST, new URL("https", ip, CDN_CHECK_PORT, FILE_REQUEST_CDN_CHECK)
                        , params);
                if (tempResult.isSuccess())
                {
                    ret = parseFromResponse(tempResult.params.getString("response"));
                    if (ret != null)
                        return ret;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }

        // 到找不到ip的情况
        result = new Result();
        result.errCode = -2;
        result.errMsg  = "ip not found";
        return result;
    }

    /**
     * Returns null for an empty or invalid body so the caller can try another address. An "error"
     * object yields errCode -1, or its own "code" if present, with its "message"; e.g.
     * {"error":{"code":5,"message":"x"}} gives errCode 5 and errMsg "x". Otherwise errCode is set
     * to 0 only when both url and md5 are non-empty, and is left untouched if either is missing.
     */
    private Result parseFromResponse(String response)
    {
        Result result = new Result();
        if (response != null && response.length() > 0)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("error"))
                {
                    // 有错误
                    result.errCode = -1;
                    result.errMsg  = null;

                    // error_code & error_msg
                    JSONObject errObj = jsonObject.optJSONObject("error");
                    if (errObj != null && errObj.has("code"))
                        result.errCode = errObj.optInt("code");

                    if (errObj != null && errObj.has("message"))
                        result.errMsg = errObj.optString("message");
                    return result;
                }

                // no error
                String url = null;
                String md5 = null;
                if (jsonObject.has("url"))
                    url = jsonObject.optString("url");

                if (jsonObject.has("md5"))
                    md5 = jsonObject.optString("md5");

                if (url != null && url.length() > 0 && md5 != null && md5.length() > 0)
                {
                    result.errCode = 0;
                    result.params.putString("url", url);
                    result.params.putString("md5", md5);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        else
            return null;

        return result;
    }

    /**
     * Recurses at most once, because the second call passes wait as false. errCode -2 means no
     * context or no connected network, 22 means a mobile connection while mobile is not allowed,
     * and 0 means go ahead.
     */
    private Result checkNetworkInfoByWait(boolean wait, boolean mobileAvailable)
    {
        Result result = new Result();
        WeakReference<Context> weakContext = mContextRef;
        if (null == weakContext)
        {
            result.errCode = -2;
            return result;
        }

        Context context = weakContext.get();
        if (null == context)
        {
            result.errCode = -2;
            return result;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
        {
            if (wait)
            {
                try
                {
                    Thread.sleep(1500);
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep still goes on to the second check.
                    e.printStackTrace();
                }
                return checkNetworkInfoByWait(false, mobileAvailable);
            }
            else
            {
                result.errCode = -2;
                result.errMsg  = "network is not connected";
            }
        }
        else
        {
            // All five mobile network types count as mobile; any other connected type, such as
            // Wi-Fi, passes.
            if (!mobileAvailable
                    && (info.getType() == ConnectivityManager.TYPE_MOBILE
                    || info.getType() == ConnectivityManager.TYPE_MOBILE_DUN
                    || info.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI
                    || info.getType() == ConnectivityManager.TYPE_MOBILE_MMS
                    || info.getType() == ConnectivityManager.TYPE_MOBILE_SUPL)
            )
            {
                result.errCode = 22;
                result.errMsg  = "download not allowed in mobile";
            }
            else
            {
                result.errCode = 0;
            }
        }
        return result;
    }

    /**
     * Writes with the platform default charset; a null or empty string writes nothing, so the POST
     * goes out with no body. Closing the writer also closes the connection's output stream.
     */
    private void writeStringToStream(String str, OutputStream outputStream)
    {
        if (str == null || outputStream == null || str.length() <= 0)
            return;

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        try
        {
            writer.write(str);
            writer.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * readLine drops line breaks, so a multi-line body is joined with no separator; an IOException
     * returns null rather than a partial body.
     */
    private String handleInputStream(InputStream inputStream)
    {
        if (inputStream == null)
            return null;

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;

        StringBuilder sb = new StringBuilder();
        try
        {
            while ((line = reader.readLine()) != null)
                sb.append(line);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Accepts only GET and POST, else errCode 3. For POST the body is written first, because
     * getOutputStream already connects, and the later connect() call is then ignored. A 200 or 206
     * response stores the body in params under "response"; any other code, or an IOException,
     * gives -2.
     */
    private Result sendHttpRequestSync(String method, URL url, String params)
    {
        Result ret = new Result();
        if (null == url || (!METHOD_GET.equals(method) && !METHOD_POST.equals(method)))
        {
            ret.errCode = 3;
            return ret;
        }

        boolean isPostMethod = METHOD_POST.equals(method);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection)
            {
                ((HttpsURLConnection) connection).setSSLSocketFactory(mSSLContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(mHostnameVerifier);
            }
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);
            connection.setDoOutput(isPostMethod);

            if (isPostMethod)
            {
                writeStringToStream(params, connection.getOutputStream());
            }

            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)
            {
                onHttpRequestFailed(url, responseCode);
                ret.errCode = -2;
                ret.errMsg  = "Http response error: code = " + responseCode + getDiagnoseString(url);
            }
            else
            {
                ret.errCode = 0;
                ret.params.putString("response", handleInputStream(connection.getInputStream()));
            }
        }
        catch (IOException e)
        {
            LOGRE("warning: request to url %s, error = %s", url.getHost(), e.getMessage());
            ret.errCode = -2;
            ret.errMsg  = "Http request IO problem: " + e.getMessage() + getDiagnoseString(url);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return ret;
    }

    /**
     * Only logs; the caller still sets its own error code and message.
     */
    private void onHttpRequestFailed(URL url, int responseCode)
    {
        if (url == null)
            return;

        String protocol = url.getProtocol();
        LOGRE(protocol + " request failed, responseCode = " + responseCode + getDiagnoseString(url));
    }

    /**
     * Adds a suffix such as "[host:example.org,ip:...]" to failure messages; it runs a blocking
     * DNS lookup each time it is called.
     */
    private String getDiagnoseString(URL url)
    {
        if (url == null)
            return null;

        return "[host:" + url.getHost() + ",ip:" + queryIPAddr(url) + "]";
    }

    /**
     * Returns the first address that getByName resolves, or null when the host cannot be resolved,
     * which then shows as "ip:null".
     */
    private String queryIPAddr(URL url)
    {
        if (null == url)
            return null;

        String hostname = url.getHost();
        String hostAddress = null;
        try
        {
            InetAddress address = InetAddress.getByName(hostname);
            hostAddress = address.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        return hostAddress;
    }

    /**
     * Formats args into format with String.format and passes the result under TAG.
     */
    private static void LOGRE(String format, Object... args)
    {
        Logger.re(TAG, String.format(format, args));
    }
}
