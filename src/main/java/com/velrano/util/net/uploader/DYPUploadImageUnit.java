/*
 * Uploads one image to the server as a multipart POST and reports the outcome to a
 * DYPUploadImageUnitCallback. DYPUploadTask creates one per image and runs it on a new thread, so
 * the network call and both callback methods run on that thread. The request carries the file plus
 * uid, tm, photoid, tmp_showid and coordtype, together with a sign that DYPRequstParams computes
 * over those same five text fields. The ret field of the JSON reply chooses uploadSuccess for 0
 * and uploadFail for any other value.
 */
package com.velrano.util.net.uploader;

import com.velrano.callback.DYPUploadImageUnitCallback;
import com.velrano.local.UserInfo;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.RequestKey;
import com.velrano.util.net.URLManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   用于单图的上传
 */
public class DYPUploadImageUnit implements Runnable{
    public long tmpShowId;
    /**
     * Sent as photoid; DYPUploadTask passes its completed count plus one, so the first image is 1.
     */
    public int photoId;
    public String filePath;

    DYPUploadImageUnitCallback callback;

    public DYPUploadImageUnit(long tmpShowId, int photoId, String path, DYPUploadImageUnitCallback callback) {
        this.tmpShowId = tmpShowId;
        this.photoId = photoId;
        this.filePath = path;
        this.callback = callback;
    }

    @Override
    public void run() {
        uploadFile();
    }

    private void uploadFile() {
        File file = new File(filePath);
        HttpClient httpClient = new DefaultHttpClient();// 新建一个客户端
        try
        {
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost  httpPost   = new HttpPost(URLManager.shareURLManager().urlHash.get(RequestKey.REQUEST_UPLOAD_PHOTO));
            MultipartEntity entity = new MultipartEntity();
            ContentBody cbFile = new FileBody(file, "image/jpeg");

            if (file != null && file.exists()) {
                // One timestamp string feeds both the tm part and the signed parameters, so the
                // signed value matches the one sent.
                String tm = System.currentTimeMillis()+"";

                entity.addPart("file",     cbFile);
                entity.addPart("uid",      new StringBody(UserInfo.getSingleton().getUserID()));
                entity.addPart("tm",       new StringBody(tm));
                entity.addPart("photoid",  new StringBody(photoId+""));
                entity.addPart("tmp_showid",new StringBody(String.valueOf(tmpShowId)));
                entity.addPart("coordtype",new StringBody("bd09"));

                // The file takes no part in the signature; only the text fields put here feed
                // addSign.
                DYPRequstParams dp = new DYPRequstParams();
                dp.put("uid", UserInfo.getSingleton().getUserID());
                dp.put("tm", tm);
                dp.put("photoid", photoId + "");
                dp.put("tmp_showid", String.valueOf(tmpShowId));
                dp.put("coordtype", "bd09");
                entity.addPart("sign", new StringBody(dp.addSign()));
            }
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            int stateCode = response.getStatusLine().getStatusCode();
            StringBuffer sb = new StringBuffer();
            // For any status other than 200, or a null entity, sb stays empty, and parsing it
            // below throws JSONException, which ends in uploadFail(null).
            if(stateCode == HttpStatus.SC_OK) {
                HttpEntity res = response.getEntity();
                if (res != null) {
                    InputStream is = res.getContent();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String tempLine;
                    try {
                        while ((tempLine = br.readLine()) != null) {
                            sb.append(tempLine);
                        }
                    } finally {
                        br.close();
                    }
                }
            }
            String result = sb.toString();
            JSONObject jsonObj = new JSONObject(result);
            // getInt throws JSONException when ret is missing or not a number, which also leads to
            // uploadFail(null).
            if (jsonObj.getInt("ret") == 0) {
                if (callback != null)
                    callback.uploadSuccess(jsonObj);
            } else{
                if (callback != null)
                    callback.uploadFail(jsonObj);
            }
            // Returning here skips the uploadFail(null) after the catch blocks; the finally block
            // still shuts down the connection manager.
            return;
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path and releases the connections of the client made for this single
            // upload.
            httpClient.getConnectionManager().shutdown();
        }

        // Reached only after one of the caught exceptions, so failures without a parsed reply pass
        // null.
        if (callback != null)
            callback.uploadFail(null);
    }
}
