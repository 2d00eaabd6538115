/*
 * Sends HTTP requests through HttpURLConnection: JSON or form GET/POST, raw-byte PUT, multipart
 * file upload, download to disk with progress, and upload of a Detail record packed into a binary
 * body. Each request opens its connection through getConnection. All but uploadFile and
 * downloadFile go through setHttpHeaderParams, which adds the stored token as the Authorization
 * header. doCommen and doPut read the response body from the input stream on status 200 and from
 * the error stream otherwise, so callers must check what comes back rather than wait for an
 * exception.
 */
package com.zendavia.smartpillow.util;

import android.text.TextUtils;

import com.zendavia.smartpillow.bean.Detail;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.cofig.WebConfig;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();
	private static final int READ_TIMEOUT = 10 * 1000;
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final String METHOD_PUT = "PUT";

	/**
	 * Copies each entry into a JSONObject as a string value. A null map gives null, which doCommen
	 * then sends as an empty body.
	 */
	private static JSONObject transfParams(Map<String, String> args) throws Exception {
		JSONObject json = null;
		if (args != null) {
			json = new JSONObject();
			Iterator<Map.Entry<String, String>> itor = args.entrySet().iterator();
			Map.Entry<String, String> item;
			while (itor.hasNext()) {
				item = itor.next();
				json.put(item.getKey(), item.getValue());
			}
		}
		return json;
	}

	public static String sendGet(String url, Map<String, String> args) throws Exception {
		String params = getParams(args);
		// The query string is appended only when it is non-empty; for example, {q:"a b"} becomes
		// url?q=a+b.
		return doCommen4String("GET", TextUtils.isEmpty(params) ? url : url + "?" + params, null);
	}

	public static String sendPost(String url, Map<String, String> args) throws Exception {
		JSONObject json = transfParams(args);
		return sendPost(url, json);
	}

	public static String sendPut(String url, byte[] data) throws Exception {
		return doPut(url, data);
	}

	public static String sendPost(String url, JSONObject args) throws Exception {
		return doCommen4String("POST", url, args);
	}

	/**
	 * get/post请求
	 * 
	 * @param method
	 * @param url
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public static String doCommen4String(String method, String url, Object args) throws Exception {
		byte[] data = doCommen(method, url, args);
		String result = null;
		if (data != null) {
			// Decoded with the platform default charset, and left null when no bytes were read.
			result = new String(data);
		}
		return result;
	}

	public static byte[] doCommen(String method, String url, Object args) throws Exception {
		byte[] result = null;
		HttpURLConnection conn = getConnection(url);
		conn.setRequestMethod(method);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		// The JSON content type is set for every method, GET included.
		conn.setRequestProperty("Content-Type", "application/json");

		// Headers must be set before the body is written or the response is requested, since the
		// request is sent at that point.
		setHttpHeaderParams(conn, url);
		
		byte[] data = null;// 传递的参数
		String params = null;
		if (!"GET".equalsIgnoreCase(method)) {//非GET请求
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// args must be a JSONObject, a HashMap or null. A JSONObject is sent as its JSON text,
			// a map as a form-encoded string, and null as an empty body.
			if (args != null) {
				if (args instanceof JSONObject) {
					params = args.toString();
				} else if (args instanceof HashMap<?, ?>) {
					params = getParams((HashMap<String, String>) args);
				}
			} else {
				params = "";
			}
			// Encoded with the platform default charset.
			data = params.getBytes();
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.flush();
			os.close();
		}

		// On a status other than 200 the error stream is read, so the server's error text is
		// returned as the result.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			result = FileUtil.readStream4ByteArray(conn.getInputStream());
		} else {
			result = FileUtil.readStream4ByteArray(conn.getErrorStream());
		}
		conn.disconnect();
		return result;
	}

	private static void setHttpHeaderParams(HttpURLConnection conn, String url) {
		if(conn != null && url != null){
			// Calls to the code and login endpoints go out without the token; they are matched by
			// URL prefix.
			if(url.startsWith(WebConfig.URL_GET_CODE) || url.startsWith(WebConfig.URL_LOGIN)){
				return;
			}
			String token = GlobalInfo.getTOKEN();
			if(!TextUtils.isEmpty(token)){
				// The token is sent as-is, with no scheme prefix, and only when it is non-empty.
				conn.setRequestProperty("Authorization", token);
			}
		}
	}

	public static String doPut(String url, byte[] data) throws Exception {
		String result = null;
		// The random boundary only appears in the header; the body is the raw bytes with no
		// boundary parts.
		String boundary = UUID.randomUUID().toString();
		String contentType = "application/octet-stream";
		HttpURLConnection conn = getConnection(url);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setDoInput(true);// 该接口接受数据
		conn.setDoOutput(true);// 向服务器传递参数
		conn.setUseCaches(false);
		conn.setRequestMethod(METHOD_PUT);

		// 设置内容类型
		conn.setRequestProperty("Content-Type", contentType + ";" + "boundary=" + boundary);
		setHttpHeaderParams(conn, url);

		// data must be non-null. Fixed-length streaming needs exactly dataLength bytes written, so
		// the whole array goes out in one write.
		int dataLength = data.length;
		// 设置数据长度
		conn.setRequestProperty("Content-Length", String.valueOf(dataLength));
		conn.setFixedLengthStreamingMode(dataLength);

		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.write(data);
		dos.flush();
		dos.close();

		int rspCode = conn.getResponseCode();
		if (rspCode == HttpURLConnection.HTTP_OK) {
			result = FileUtil.readStream4String(conn.getInputStream());
		} else {
			result = FileUtil.readStream4String(conn.getErrorStream());
		}
		LogUtil.log(TAG + " doPut url:" + url + ",rspCode:" + rspCode + ",result:" + result);
		conn.disconnect();
		return result;
	}

	/**
	 * 文件上传
	 * 
	 * @param url
	 *            请求URL
	 * @param file
	 *            上传的文件
	 * @param param
	 *            文本信息
	 * @return
	 * @throws Exception
	 */
	public static String uploadFile(String url, File file, Map<String, String> param) throws Exception {
		String result = null;
		String boundary = UUID.randomUUID().toString();
		String prefix = "--";
		String endLine = "\r\n";
		String contentType = "multipart/form-data";
		HttpURLConnection conn = getConnection(url);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setDoInput(true);// 该接口接受数据
		conn.setDoOutput(true);// 向服务器传递参数
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");

		conn.setRequestProperty("Connection", "keep-alive");
		// 设置内容类型
		conn.setRequestProperty("Content-Type", contentType + ";" + "boundary=" + boundary);

		// 文本信息
		StringBuilder textEntity = new StringBuilder();
		// Each text part is "--boundary", CRLF, a disposition line naming the key, a text content
		// type, a blank line, the value and a CRLF.
		if (param != null && !param.isEmpty()) {
			for (Map.Entry<String, String> entry : param.entrySet()) {
				textEntity.append(prefix);
				textEntity.append(boundary);
				textEntity.append(endLine);
				textEntity.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + endLine);
				textEntity.append("Content-Type: text/plain; charset=utf-8" + endLine + endLine);
				textEntity.append(entry.getValue());
				textEntity.append(endLine);
			}
			// 无文件需要删除尾行
			if (file == null) {
				// With no file part, the last value's CRLF is dropped because a CRLF is always
				// written just before the closing delimiter. With a file, that CRLF separates the
				// last value from the file header.
				textEntity.delete(textEntity.lastIndexOf(endLine), textEntity.length());
			}
		}

		// 文件信息
		StringBuffer fileInfo = new StringBuffer();
		if (file != null) {
			fileInfo.append(prefix);
			fileInfo.append(boundary);
			fileInfo.append(endLine);
			// The file part's field name is always "image".
			fileInfo.append("Content-Disposition: form-data; name=\"image\"; filename=\"" + file.getName() + "\"" + endLine);
			fileInfo.append("Content-Type: application/octet-stream; charset=utf-8" + endLine);
			fileInfo.append(endLine);
		}

		// 结束数据
		byte[] endData = (prefix + boundary + prefix + endLine).getBytes();

		int fileSize = 0;
		InputStream is = null;
		if (file != null) {
			is = new FileInputStream(file);
			// The size comes from available(); it must equal the bytes the copy loop later writes,
			// or the declared length will not match.
			fileSize = is.available();
		}
		// This must exactly equal the bytes written below, since fixed-length streaming mode
		// rejects a mismatch. endLine.length() counts 2 characters, which are 2 bytes. With no
		// params and no file, the body is just CRLF plus endData.
		int dataLength = textEntity.toString().getBytes().length + fileInfo.toString().getBytes().length + fileSize + endData.length + endLine.length();// 总包长度

		// 设置数据长度
		conn.setRequestProperty("Content-Length", String.valueOf(dataLength));
		conn.setFixedLengthStreamingMode(dataLength);

		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.write(textEntity.toString().getBytes());

		if (file != null) {
			dos.write(fileInfo.toString().getBytes());

			byte[] buffer = new byte[1024 * 10];
			int len;
			while ((len = is.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
			}
			is.close();
		}
		dos.write(endLine.getBytes());
		dos.write(endData);
		dos.flush();
		dos.close();

		// Only a 200 response yields a result; any other status returns null.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			result = FileUtil.readStream(conn.getInputStream());
		}
		conn.disconnect();
		return result;
	}

	public static boolean uploadHistoryData(Detail detail) {
		if (detail != null) {
			//已经上传
			if (detail.getDataState() == 1) {
				return true;
			}
			// Each sample takes 4 bytes. The length field is a short, so it fits up to 8191
			// samples (32764 bytes); 10 samples give bodyLen 40 and len 46.
			short bodyLen = (short) (detail.getHeartRate().length * 4);//使用清洗过心率和呼吸数据
			// The 6 header bytes expect int2byte to give 4 bytes and short2byte to give 2, so the
			// samples start at dataIdx 6.
			int len = bodyLen + 6;
			byte[] bodyData = new byte[len];
			byte[] time = ByteUtil.int2byte(detail.getStartTime());
			byte[] let = ByteUtil.short2byte(bodyLen);
			System.arraycopy(time, 0, bodyData, 0, time.length);
			System.arraycopy(let, 0, bodyData, time.length, let.length);

			int dataIdx = time.length + let.length;
			int timeIdx = 0;
			// Each step packs one sample. The breath, status and status-value arrays must hold at
			// least as many entries as heartRate.
			for (int i = dataIdx; i < len; i += 4) {
				bodyData[i] = (byte) detail.getHeartRate()[timeIdx];// 清洗过心率
				bodyData[i + 1] = (byte) detail.getBreathRate()[timeIdx];// 清洗过呼吸
				bodyData[i + 2] = detail.getStatus()[timeIdx];// 状态
				bodyData[i + 3] = detail.getStatusValue()[timeIdx];// 体动状态值
				timeIdx++;
			}
			// startTime * 1000L turns seconds into milliseconds in long arithmetic, so large times
			// do not overflow an int.
			String url = WebConfig.URL_DATA + "/" + detail.getUid() + "/detail/raw_data/" + (detail.getStartTime() * 1000L) + "?mac=" + detail.getSN();
			try {
				String res = HttpUtil.sendPut(url, bodyData);
				LogUtil.log(TAG + " uploadHistoryData uid:" + detail.getUid() + ",sn:" + detail.getSN() + ",time:" + StringUtil.DATE_FORMAT.format(new Date(detail.getStartTime() * 1000L)) + ",res:" + res);
				// Success only when the body is exactly "ok"; any other reply, or any exception,
				// returns false.
				if ("ok".equals(res)) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private static HttpURLConnection getConnection(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * 修正編碼問題參數轉換
	 * 
	 * @param args
	 * @return
	 * @throws Exception
	 */
	private static String getParams(Map<String, String> args) throws Exception {
		// Keys are added unencoded and values URL-encoded as UTF-8, and the trailing '&' is
		// removed. {a:"1", b:"x&y"} gives a=1&b=x%26y, in map iteration order. A null or empty map
		// gives "".
		String params = "";
		if (args != null && args.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = args.entrySet().iterator();
			StringBuilder sb = new StringBuilder();
			Map.Entry<String, String> entry;
			while (iter.hasNext()) {
				entry = iter.next();
				sb.append(entry.getKey());
				sb.append("=").append(URLEncoder.encode(entry.getValue(), "utf-8"));
				sb.append("&");
			}
			sb.deleteCharAt(sb.lastIndexOf("&"));
			params = sb.toString();
		}
		return params;
	}

	public interface IProgress {
		int onProgressChanged(int progress);
	}
	
	public static boolean downloadFile(String url, String filename, String dir, IProgress progress) throws Exception {
		boolean result = false;
		File file = new File(dir, filename);
		// Any existing file counts as downloaded, with no size or content check, and 100 is
		// reported.
		if(file.isFile() && file.exists()){
			progress.onProgressChanged(100);
			return true;
		}
		file = FileUtil.createFile(dir, filename);
		if(file == null) {
			// A file that could not be created is reported as progress -1.
			progress.onProgressChanged(-1);
			return result;
		}
		HttpURLConnection conn = getConnection(url);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		int rspCode;
		try {
			// The connection is opened and the request sent at this point.
			rspCode = conn.getResponseCode();
		} catch (Exception e) {
			// 连接失败: 同样删除刚建的空文件
			file.delete();
			throw e;
		}
		if (rspCode == HttpURLConnection.HTTP_OK) {
			InputStream is = null;
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				is = conn.getInputStream();

				int filesize = conn.getContentLength();
				int len = 0;
				int total = 0;
				byte[] buffer = new byte[1024 * 10];
				while ((len = is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					total += len;
					// Percent of the Content-Length, truncated; 5120 of 20480 bytes reports 25.
					progress.onProgressChanged((int) (total * 1.0 / (filesize * 1.0) * 100));
				}
				out.flush();
				result = true;
			} catch (Exception e) {
				// Copy errors are only printed; result stays false, so the partial file is deleted
				// below.
				e.printStackTrace();
			} finally {
				if (is != null) {
					is.close();
				}
				if (out != null) {
					out.close();
				}
			}
		}
		// A status other than 200 also leaves result false and removes the file.
		conn.disconnect();
		// 下载失败: 删除不完整的文件, 免得下次当作已下载
		if (!result) {
			file.delete();
		}
		return result;
	}
}
