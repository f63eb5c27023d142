/*
 * Talks to a remote workout-analysis web service by sending hand-built multipart/form-data POST
 * requests, and stores selected results in the profile preferences. request maps an operation key
 * to a service path, writes each map entry as a form field, and appends a zip file part for
 * uploads. It returns the response body, or an empty string on I/O failure. Each higher-level call
 * starts from getBasicReqMap, adds a token and its own fields, calls request, and treats a JSON
 * "status" of 0 as success. uploadToGomoreServer runs these steps in the order they depend on:
 * valid token, upload for an id, calculate, download, then parse and zip, adding each failure to
 * the GomoreCalculateData debug text instead of throwing.
 */
package com.galdador.android.liquidlife.gomore;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.sync.EditProfileTask;
import com.galdador.android.liquidlife.sync.Profile;
import com.galdador.android.liquidlife.util.RequestHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GomoreRequest {
	private final static String TAG = "GomoreRequest";
    /**
     * The Content-Type header announces this boundary. Each part opens with "--" plus the
     * boundary, and the upload body closes with "--" plus the boundary plus "--", so the string
     * must not occur inside a field value or the file bytes.
     */
    private static final String BOUNDARY = "------------------------12f5ada758ccb2e5";  //data boundary
    private static final String LINEEND = "\r\n";
    private static final String TWO_HYPHENS = "--";
    
	/**
	 * An unknown select key leaves the path empty before it reaches Constants.getWebServiceURL.
	 * Any IOException is logged and yields "", and callers then fail at new JSONObject("") and
	 * take their error branch.
	 */
	public static String request(Context context, String select, Map<String,String> map){
		String urlString = "";
		switch (select) {
		case "checksum":        //取得使用者Checksum, Heartrate_Max
            urlString = "/user/type.php";
			break;
		case "checktoken":      //確認 token 是否過期
            urlString = "/login/check_user_token.php";
			break;
		case "login":           //登入+取得 user token
            urlString = "/login/login.php";
			break;
		case "calculate":       //開始甘特分析
            urlString = "/workout/calculate.php";
			break;
		case "download":        //檔案下載
            urlString = "/workout/single.php";
			break;
		case "upload":          //最新甘特運動資料上傳
            urlString = "/workout/upload.php";
			break;
		case "summary":         //運動狀態總覽
			urlString = "/user/summary.php";
			break;
		case "edit":         	//更新使用者資訊
			urlString = "/user/edit.php";
			break;
		default:
			break;
		}
		urlString = Constants.getWebServiceURL(context, urlString);
		String response = "";
        Log.d(TAG,"request: "+urlString);
        HttpURLConnection httpURLConnection;
        DataOutputStream dataOutputStream;
        try {
            // Set up the HTTP Post parameters
            URL url = new URL(urlString);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setConnectTimeout(12000);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoOutput(true);  
            httpURLConnection.setDoInput(true);  
            // Set the headers
            httpURLConnection.setRequestProperty("Expect","100-continue");
            httpURLConnection.setRequestProperty("Accept", "*/*");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");  
            httpURLConnection.setRequestProperty("Accept-Encoding", "*");
            httpURLConnection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + BOUNDARY);
            // getOutputStream connects, so every request property above must already be set by
            // this point; setting one afterwards throws IllegalStateException.
            dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());

	        String file_path = "";
	        String file_name = "";
            // Entries come out in HashMap order, which is unspecified, so field order in the body
            // can change between calls. The file_zip and file_path entries are not sent as fields;
            // they only name the file to attach.
            Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
            	if(pair.getKey().equals("file_zip")){
            		file_name = pair.getValue().toString();
            		continue;
            	}
            	if(pair.getKey().equals("file_path")){
            		file_path = pair.getValue().toString();
            		continue;
            	}

                dataOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINEEND);
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + pair.getKey().toString() + "\"");
                dataOutputStream.writeBytes(LINEEND + LINEEND);  
                Log.d(TAG,"key: "+pair.getKey());
                dataOutputStream.write(pair.getValue().toString().getBytes(StandardCharsets.UTF_8));
                // the last plain field has no trailing line end unless a file part follows
                if (it.hasNext() || select.equals("upload")) {
                    dataOutputStream.writeBytes(LINEEND);  
                }
            }
            
            File uploadfile = null;
            // A File is built only when both the directory and the file name were supplied.
            if(!file_path.equals("")&&!file_name.equals("")){
                Log.d(TAG,"file");
                uploadfile = new File(file_path,file_name);  
                Log.d(TAG,"upload file: "+uploadfile.getAbsolutePath());
            }
            
            // Only the upload operation attaches a file part. The part's filename is always
            // fileupload.zip, whatever name file_zip gave.
            if(select.equals("upload")){
                /* upload file */  
                dataOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINEEND);  
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file_zip\"; filename=\"fileupload.zip\""+LINEEND);  
                dataOutputStream.writeBytes("Content-Type: application/octet-stream");  
                dataOutputStream.writeBytes(LINEEND + LINEEND);  

                // The file's bytes are copied into the body in 1 KB chunks, straight after the
                // blank line that ends the part headers.
                FileInputStream fileInputStream = new FileInputStream(uploadfile);  
                byte[] buffer = new byte[1024];  
                int count = 0;  
                while ((count = fileInputStream.read(buffer)) != -1) {  
                    dataOutputStream.write(buffer, 0, count);  
                }  
                // The line end closes the file data, and the boundary with a trailing "--" marks
                // the end of the whole multipart body.
                dataOutputStream.writeBytes(LINEEND + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS +  
                        LINEEND);         
                fileInputStream.close();  
            }

            dataOutputStream.flush();  
            dataOutputStream.close();  
            // HttpURLConnection throws an IOException here for 4xx and 5xx statuses, so an error
            // reply ends up in the catch and the method returns "".
            InputStream is = httpURLConnection.getInputStream();
            int respCode = httpURLConnection.getResponseCode();
            String string_resp = convertInputStreamToString(is);
            response = string_resp;
            Log.d(TAG, "respCode:" + respCode + " response:" + string_resp);
            is.close();
            httpURLConnection.disconnect();  
            
        } catch (IOException e) {
            Log.d(TAG, "Request IOException: ", e);
        }
		return response;
	}
	/**
	 * Opens the URL with the default GET method and hands the open stream to the caller, who must
	 * close it. It returns null if anything throws, including a bad URL or a failed connection.
	 */
	public static InputStream getInputStream(String file_url){
		InputStream is = null;
		try {
			URL url = new URL(file_url);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(12000); 			 
			int respCode = conn.getResponseCode();
			Log.d(TAG, "getFileInputStream: "+file_url+", respCode: "+respCode);
			is = conn.getInputStream();
		} catch (Exception e) {
			Log.e(TAG, "getFileInputStream: "+file_url, e);
		}
		return is;
	}
	/**
	 * Make sure you have a good access token in myUserInfo
	 * @param context
	 * @param myUserInfo
	 * @return boolean 
	 */
	public static boolean ensureLogin(Context context, GomoreProfile.UserInfo myUserInfo){
		boolean ret = false;
		
		if(isTokenExpired(context, myUserInfo.gomoreToken)){
			ret = login(context, myUserInfo);
		}else{
			ret = true;	 
		}
		return ret;
	}
	/**
	 * The summary reply holds a URL rather than the data. That URL points to a zip whose entry
	 * text is a JSON array, and element 0 is the newest level. The value is saved only on success;
	 * a nonzero status or any exception along the way returns 0.
	 */
	public static float getStaminaLevel(Context context, GomoreProfile.UserInfo userInfo)
	{
		float staminaLevel = 0;
		/* summary get Stamina Level*/
        Map<String, String> summaryMap = getBasicReqMap();
        summaryMap.put("type_id","run");
        summaryMap.put("token", userInfo.gomoreToken);
        String summaryResp = "";
        summaryResp = request(context,"summary",summaryMap);
        try {
        	//取得 summary 的網址，並打開, 需另外zip解壓縮
            JSONObject jsonArrayToken = new JSONObject(summaryResp);
            int status = jsonArrayToken.getInt("status");
			if(status == 0)
			{
				JSONArray getWorkout = jsonArrayToken.getJSONArray("data");
	            JSONObject fileDataObj = getWorkout.getJSONObject(0);
	            String downloadUrl = fileDataObj.getString("summary_file_stamina_level");
	            String staminaLevelStr = "";
	            InputStream summaryStream = getInputStream(downloadUrl);
	    		ZipInputStream zip = new ZipInputStream(summaryStream);
	    		// Each entry overwrites staminaLevelStr, so with several entries only the last
	    		// one's text is parsed. convertInputStreamToString stops at the end of the current
	    		// entry, because ZipInputStream.read returns -1 there.
	    		while (zip.getNextEntry() != null) {
	    			staminaLevelStr = convertInputStreamToString(zip);		
	    		}

	    		zip.close();
	    		summaryStream.close();
	    		
	    		Log.d(TAG, "getStaminaLevel content: "+staminaLevelStr);
	    		
	    		JSONArray staminaArray = new JSONArray(staminaLevelStr);
	    		//最新的 stamina level 為index 0，若要存值的話拿來存
	    		JSONObject staminaNow = staminaArray.getJSONObject(0);
	    		staminaLevel = (float)staminaNow.getDouble("level");
	    		GomoreProfile.saveFloat(context, GomoreProfile.KEY_STAMINA_LEVEL, staminaLevel);
			}
        } catch (Exception e) {
        	Log.e(TAG, "getStaminaLevel JSONException: ",e);
        }
        return staminaLevel;
	}
	/**
	 * Sends the device locale's country and the profile fields, and returns true only when the
	 * reply status is 0. A reply that cannot be parsed returns false.
	 */
	public static boolean userEdit(Context context, GomoreProfile.UserInfo userInfo, Profile profile){
		boolean ret = false; 		
		Configuration conf = context.getResources().getConfiguration();
		Locale locale = conf.locale;
		
        /* edit 更新使用者資訊*/
        Map<String, String> editMap = getBasicReqMap();
        editMap.put("country_code", locale.getCountry());
        editMap.put("token", userInfo.gomoreToken);
        
		// Any unit other than "M" is sent as "mile", and likewise any gender other than "M" is
		// sent as "female".
		String unit = "M".equals(profile.unit) ? "km" : "mile";
        editMap.put("unit", unit);//"km" or "mile" 
        // The (int) casts truncate, so 70.8 kg is sent as "70" and 175.9 cm as "175".
        editMap.put("weight_kg",String.valueOf((int)profile.getWeightKG()));//體重
        editMap.put("height_cm",String.valueOf((int)profile.getHeightCM()));//身高
       	editMap.put("user_name",profile.userName);
       	// Slashes in the stored birthday become hyphens, the reverse of the conversion login
       	// applies to the expiration date.
       	editMap.put("birthday", profile.birthday.replaceAll("/", "-"));
        editMap.put("gender", "M".equals(profile.gender) ? "male" : "female");//男性 male. 女性 female.
        editMap.put("type_id", "run,indoorrun");

        String editResp = request(context, "edit", editMap);
        
        try {
            JSONObject jsonObject = new JSONObject(editResp);
            int status = jsonObject.getInt("status");
            if(status == 0) {
            	ret = true; 		            
            }
        } catch (JSONException e) {
            Log.e(TAG, "login JSONException: ", e);
        }
		return ret;
	}
	
	/**
	 * Takes checksum and heartrate_max from the first data element and stores them in both the
	 * preferences and userInfo. heartrate_max arrives as a string; if it is not numeric,
	 * Integer.parseInt throws NumberFormatException, which the JSONException catch does not
	 * handle.
	 */
	public static boolean getCheckSum(Context context, GomoreProfile.UserInfo userInfo){
		boolean ret = false;
        Map<String, String> checkSumMap = getBasicReqMap();
        checkSumMap.put("type_id","run");
        checkSumMap.put("token", userInfo.gomoreToken);

        //取得使用者資料
        String checkSumResp = request(context, "checksum", checkSumMap);

        try {
            JSONObject jsonObject = new JSONObject(checkSumResp);
            int status = jsonObject.getInt("status");
			if(status == 0)
            {
            	JSONArray dataArray = jsonObject.getJSONArray("data");
                    String checkSum = dataArray.getJSONObject(0).getString("checksum");
                    int hrMax = Integer.parseInt(dataArray.getJSONObject(0).getString("heartrate_max"));
                    GomoreProfile.saveString(context, "gomore_checksum", checkSum);
                    GomoreProfile.saveInt(context, "gomore_hr_max", hrMax);
                    userInfo.checksum = checkSum;
                    userInfo.hrMax = hrMax;
            	ret = true; 		            

			}
        } catch (JSONException e) {
            Log.d(TAG, "getCheckSum JSONException: ",e);
        }
        
		return ret;
	}
	/**
	 * upload workout data to gomore Server
	 * @param context
	 * @param me
	 * @param workoutMap workout data map
	 * @param cData gomoreCalculateData to get debugMsg
	 * @return user_workout_id, mean success. -1 mean false.
	 */
	public static int uploadWorkoutAndGetId(Context context, GomoreProfile.UserInfo me,
			Map<String, String> workoutMap, GomoreCalculateData cData) {
		int user_workout_id = -1;
		
		Map<String, String> uploadMap = getBasicReqMap();		  
        uploadMap.put("token", me.gomoreToken);
        String device_id = "";
        CustomizeType.DeviceInfoStruct deviceInfo = BLEDBConstants.DeviceInfo.getDeviceInfoFromCP(context);
        if(deviceInfo!=null){
        	device_id = deviceInfo.serial_number_low;
        	Log.d(TAG,"deviceID: "+device_id);
        }
        uploadMap.put("device_id", device_id);

        // putAll runs after token and device_id are set, so a workoutMap entry with the same key
        // replaces them.
        uploadMap.putAll(workoutMap);
        //upload workout data to gomore server
        String uploadResp = request(context,"upload",uploadMap);
        try {
            JSONObject jsonObject = new JSONObject(uploadResp);
            int status = jsonObject.getInt("status");
            if (status == 0) {
            	// On status 0 the returned id feeds startCalculate and getWorkoutData; every
            	// failure path keeps -1 and adds its reason to debugMsg.
            	user_workout_id = jsonObject.getInt("user_workout_id");            
            }else{
            	cData.debugMsg += "uploadFail: "+status;
            }
        } catch (JSONException e) {
            cData.debugMsg += "upload JSONException";
            Log.d(TAG, "uploadWorkoutAndGetId JSONException: ", e);
        }
		return user_workout_id;
	}

	/**
	 * Asks the server to analyse the workout already uploaded under user_workout_id, and returns
	 * true only for status 0. Any other status, or a reply that fails to parse, adds a note to
	 * cData.debugMsg.
	 */
	public static boolean startCalculate(Context context, GomoreProfile.UserInfo me, int user_workout_id, GomoreCalculateData cData) {
		boolean ret = false;
		/* 開始甘特分析*/
		Map<String, String> calculateMap = getBasicReqMap();
        calculateMap.put("token", me.gomoreToken);
        calculateMap.put("user_workout_id", String.valueOf(user_workout_id));

        String calculateResp = request(context, "calculate", calculateMap);
        try {
            JSONObject jsonObject = new JSONObject(calculateResp);
            int status = jsonObject.getInt("status");
            if(status != 0){
            	cData.debugMsg += "calculateFail: "+status;
            }
            if (status == 0) {
                ret = true; 		            
            }
        } catch (JSONException e) {
            cData.debugMsg += "calculate JSONException";
            Log.d(TAG, "startCalculate JSONException: ",e);
        }
		return ret;
	}
	/**
	 * Downloads the analysis result for user_workout_id. It returns the reply's "data" array on
	 * status 0 and null otherwise, with the reason added to cData.debugMsg.
	 */
	public static JSONArray getWorkoutData(Context context, GomoreProfile.UserInfo me, int user_workout_id, GomoreCalculateData cData) {
		JSONArray dataArray = null;
        Map<String, String> getDataMap = getBasicReqMap();
        getDataMap.put("token", me.gomoreToken);
        getDataMap.put("user_workout_id", String.valueOf(user_workout_id));
        
		String getDataResp = request(context, "download", getDataMap);
        try {
        	JSONObject jsonObject = new JSONObject(getDataResp);
        	int status = jsonObject.getInt("status");
        	if (status == 0) {
        		dataArray = jsonObject.getJSONArray("data");		            
        	}else{
        		cData.debugMsg += "getWorkoutDataFail: "+status;
        	}
        }catch (JSONException e) {
        	cData.debugMsg += "getWorkoutData JSONException";
            Log.d(TAG, "getWorkoutData JSONException: ",e);
        }
		return dataArray;
	}

	/**
	 * Trades userInfo.userId, sent with a fixed social_type, for a service user id and token. On
	 * status 0 both are saved to the preferences and copied into userInfo.
	 * EditProfileTask.updateGomoreUserId is called only after a user id has actually been
	 * received.
	 */
	private static boolean login(Context context, GomoreProfile.UserInfo userInfo){
		boolean ret = false;
		Configuration conf = context.getResources().getConfiguration();
		Locale locale = conf.locale;
		
        /* login *//* 取得 user_id, user token*/
        Map<String, String> loginMap = getBasicReqMap();
        loginMap.put("country_code",locale.getCountry());// 如:TW, getCountry alpha2
        loginMap.put("social_id", userInfo.userId);
        loginMap.put("social_type", "acer");//固定為 acer
        loginMap.put("type_id", "run,indoorrun");

        String loginResp = request(context, "login", loginMap);
        
        try {
            JSONObject jsonObject = new JSONObject(loginResp);
            int status = jsonObject.getInt("status");
            if(status == 0) {
                String gomoreUserId = jsonObject.getString("user_id");
                String gomoreToken = jsonObject.getString("token");
                GomoreProfile.saveString(context, "gomore_user_id", gomoreUserId);
                GomoreProfile.saveString(context, "gomore_token", gomoreToken);
                // A missing expiration_date is saved as "". Hyphens are turned into slashes before
                // saving.
                String gomoreExpiration = jsonObject.optString("expiration_date", "").replaceAll("-", "/");
                GomoreProfile.saveString(context, "gomore_expiration", gomoreExpiration);
                
           		userInfo.gomoreUserId = gomoreUserId;
           		userInfo.gomoreToken = gomoreToken;
           		//有拿到才需要 update to server
           		EditProfileTask.updateGomoreUserId(context);
            	ret =true; 		            
            }
        } catch (JSONException e) {
            Log.e(TAG, "login JSONException: ", e);
        }
		return ret;
	}
	/**
	 * Starts from "expired" and changes to false only when the server answers status 0 with at
	 * least one remaining day. A reply with days 0, a missing "days" key or an unparsable body
	 * keeps the token expired, which makes ensureLogin log in again.
	 */
	private static boolean isTokenExpired(Context context, String token) {
		boolean bRet = true;
		//讓呼叫者先詢問目前 token 是否存在, 若length = 0 則表示為空，不須問 server
        if(!TextUtils.isEmpty(token)){
			Map<String, String> confirmMap = getBasicReqMap();
	        confirmMap.put("token", token);
	        String confirmResp = request(context, "checktoken", confirmMap);
	        try {
	            JSONObject jsonObject = new JSONObject(confirmResp);
	            int status = jsonObject.getInt("status");
	            int remainDays = jsonObject.getInt("days");
	            if(status == 0 && remainDays > 0) {
	            	bRet = false;
	            } 
	        } catch (JSONException e) {
	            Log.e(TAG, "isTokenExpired JSONException: ", e);
	        }	
        }
		return bRet;
	}
	/**
	 * Each call returns a new HashMap holding only the client credentials, so callers can add or
	 * overwrite fields without affecting other requests.
	 */
	private static Map<String, String> getBasicReqMap() {
		Map<String,String> getPMap = new HashMap<String,String>();
		getPMap.put("client_id","YOUR_CLIENT_ID");
        getPMap.put("client_secret","YOUR_CLIENT_SECRET");
        return getPMap;
	}
    /**
     * Reads the stream to its end in 1 KB chunks and decodes the whole buffer as UTF-8. A null
     * stream gives "", and an IOException mid-read also gives "" because result is assigned only
     * after the loop. The stream is not closed here; callers close it.
     */
    private static String convertInputStreamToString(InputStream inputStream) {
		ByteArrayOutputStream byteArrayOutputStream;
		byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];// byte size
		int iDataSize = 0;
		String result = "";
		try {
		if (inputStream != null) {
			while ((iDataSize = inputStream.read(bytes)) != -1)
				byteArrayOutputStream.write(bytes, 0, iDataSize);
			result = new String(byteArrayOutputStream.toByteArray(), "utf-8");
		}
		}catch (IOException e) {
			e.printStackTrace();
		}
			
		return result;
	}
	/**
	 * The network check and ensureLogin run first and share one failure message. Failures in the
	 * later steps are recorded inside those methods. The result is true only when the workout data
	 * was downloaded.
	 */
	public static boolean uploadToGomoreServer(Context context, GomoreService.WorkoutBase workout, GomoreCalculateData cData) {

		Log.d(TAG,"Start uploadToGomoreServer");
        boolean isNetworkConnected = RequestHelper.isNetworkAvailable(context);

        GomoreProfile.UserInfo myUserInfo = GomoreProfile.getUserInfo(context);
        boolean success = false;

        if(isNetworkConnected && ensureLogin(context, myUserInfo)){
        	int user_workout_id = uploadWorkoutAndGetId(context, myUserInfo, workout.getHashMap(), cData);
        	
        	// The && short-circuit means the calculation starts only for a valid id, and the
        	// download runs only after the calculation was accepted.
        	if(user_workout_id != -1 && startCalculate(context, myUserInfo, user_workout_id, cData)){
            	JSONArray workoutData = getWorkoutData(context, myUserInfo, user_workout_id, cData);
            	
            	if(workoutData!=null){
	           	 	success = true;
	           		// success is set before parsing, and parseResultWorkoutData catches its own
	           		// exceptions, so a parse or zip failure does not change the returned value.
	           		parseResultWorkoutData(workoutData, workout, cData);
	           	 	Log.d(TAG, "Success upload to gomore server");                        		
            	}
            	
        	}
        }else{
            cData.debugMsg += "connected: "+isNetworkConnected+", or login failed!";
        	Log.d(TAG,"WorkoutCompleted upload fail, network connected: "+isNetworkConnected+", or login failed!");
        }
        return success;
	}

	/**
	 * Copies heartrate_max, time_seconds_recovery and stamina_level from the first data element
	 * into calculateData, and always sets lastWorkoutEndTime to "". The fields are assigned only
	 * after all three reads succeed, so a missing key leaves calculateData unchanged. An exception
	 * after that point keeps the new values and is only logged.
	 */
	public static void parseResultWorkoutData(JSONArray data,
			GomoreService.WorkoutBase workout, GomoreCalculateData calculateData) {
		try {
			
			JSONObject dataObj = data.getJSONObject(0);
			//取得 gomore server 的分析結果
			int hrMax = dataObj.getInt("heartrate_max");             
			int secondRecoveryTime = dataObj.getInt("time_seconds_recovery"); 
			double staminaLevel = dataObj.getDouble("stamina_level"); 
			String lastWorkoutEndTime = "";
			
			calculateData.lastWorkoutEndTime = lastWorkoutEndTime;
			calculateData.hrMax = hrMax;
			calculateData.secondRecoveryTime = secondRecoveryTime;
			calculateData.staminaLevel = staminaLevel;
			
			// file_workout has to be written before the zip below, which bundles it together with
			// the three other workout files into fileupload_eten.zip in the same folder.
			FileUtility.saveStringToFile(workout.fileDir, "file_workout", dataObj.toString());
			
			String files[] = new String[4];
			files[0] = workout.fileDir+"/"+"file_STA_HR_Kcal_original";
			files[1] = workout.fileDir+"/"+"file_route";
			files[2] = workout.fileDir+"/"+"file_workout";
			files[3] = workout.fileDir+"/"+"file_workout_upload";
			FileUtility.zip(files, "fileupload_eten.zip", workout.fileDir);
			 
			Log.d(TAG, "hrMax:"+hrMax+" secondRecoveryTime:"+secondRecoveryTime +" staminaLevel:" + staminaLevel);
		} catch (Exception e) {
			Log.e(TAG, "parseResultWorkoutData error", e);
		}
		
	}
    /**
     * Collects the analysis results and a running debugMsg across the upload chain. staminaLevel
     * stays -1 until parseResultWorkoutData sets it, so -1 means no result was parsed.
     */
    public static class GomoreCalculateData{
		@Deprecated
    	String lastWorkoutEndTime;
    	int hrMax;
    	int secondRecoveryTime;
		double staminaLevel = -1;
		
    	String debugMsg = ""; 
		public double getStaminaLevel() {
			return staminaLevel;
		}
    }
}
