/*
 * A Volley request that uploads one file together with a route id as a two-part
 * multipart/form-data POST, then hands the server's reply text to the listener. The body is
 * assembled in memory when Volley asks for it, using the same boundary as the declared content
 * type.
 */
package com.lorvenia.tripschedule.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * POSTs a route's photo as multipart/form-data: the part "route_id" and the file part "photo".
 */
public class MultipartRequest extends Request<String> {

	private static final String BOUNDARY = "----TripSchedulePhotoBoundary";

	private final Response.Listener<String> mListener;
	private final File mFile;
	private final String mRouteId;

	public MultipartRequest(String url, File file, String routeId,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mFile = file;
		mRouteId = routeId;
	}

	@Override
	public String getBodyContentType() {
		// The boundary here must equal the one getBody writes between the parts.
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// Each part opens with two dashes and the boundary, followed by its headers, a blank
			// line and its content. The file part's bytes follow directly after its headers.
			bos.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"route_id\"\r\n\r\n"
					+ mRouteId + "\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
					+ mFile.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(mFile);
			byte[] buffer = new byte[4096];
			int read;
			// Copies the file in 4096-byte chunks until read returns -1 at the end of the file.
			while ((read = in.read(buffer)) > 0) {
				bos.write(buffer, 0, read);
			}
			in.close();
			// The closing delimiter adds two trailing dashes after the boundary.
			bos.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// On an IOException the error is logged, and whatever was written so far is returned
			// as the body.
			MBLog.e("in getBody(). IOException: " + e.getMessage());
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}
}
