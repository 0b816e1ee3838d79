/*
 * Builds a JSON document of device and application details from integer-keyed values and writes it
 * as text to a file on external storage. Callers construct it, feed values through setValue, then
 * call save. setValue routes each key by its numeric range to setDeviceInfo or setAppInfo, which
 * store the value as a string under the deviceinfo or appinfo section and create nested objects
 * such as processor, OS, resolution or sdkinfo on first use. All state lives in rootObject and its
 * two section objects, which the constructor links, so writes through the section fields appear in
 * the serialized root. save serializes the whole tree, and writeToFile replaces any earlier file.
 */
package com.talmerex.MediaPlayer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DataCollector {
	/**
	 * These values, 8196 to 8201, are 0x2004 to 0x2009, so they fall inside the app range and
	 * setValue passes them to setAppInfo along with APP_NAME, APP_VERSION and LICENSEE_ID (0x2001
	 * to 0x2003).
	 */
	public static final int MODULE_PLATFORM 		= 8196;
	public static final int MODULE_PLAYER 		= 8197;
	public static final int MODULE_COMMON 		= 8198;
	public static final int MODULE_RESERVED 		= 8199;
	public static final int MODULE_MPPLAT 		= 8200;
	public static final int MODULE_SOURCEPARSER	= 8201;
	
	/**
	 * 8202 is 0x200A, also in the app range; setAppInfo stores it as "ver" directly in appinfo,
	 * not inside sdkinfo.
	 */
	public static final int SDK_VERSION 		= 8202;
	/**
	 * 12293 and 12360 are 0x3005 and 0x3048, both above RANGE_END, so setValue stores nothing for
	 * them and still returns 0.
	 */
	public static final int RESERVED_KEY_3005 		= 12293;
	public static final int RESERVED_KEY_3048 		= 12360;
	    
	/**
	 * DEVICE_MODEL_KEY and MODEL_KEY are both "model", but the first goes straight into deviceinfo
	 * and the second into its processor object, so the two values never overwrite each other.
	 */
	private static final String DEVICE_INFO_KEY 	= "deviceinfo";
	private static final String UDID_KEY 			= "udid";
	private static final String DEVICE_MODEL_KEY 	= "model";
	private static final String PROCESSOR_KEY 	= "processor";
	private static final String ARCHITECTURE_KEY 	= "architecture";
	private static final String FEATURES_KEY 		= "features";
	private static final String CORES_KEY 		= "cores";
	private static final String EXTRA_INFO_KEY 	= "extrainfo";
	private static final String VENDOR_KEY 		= "vendor";
	private static final String MODEL_KEY 		= "model";
	private static final String OS_KEY 			= "OS";
	private static final String OS_TYPE_KEY 		= "type";
    private static final String VERSION_KEY 		= "version";
    private static final String EXTRA_FEATURE_KEY 	= "extraFeature";
    private static final String RESOLUTION_KEY 	= "resolution";
    private static final String WIDTH_KEY 		= "width";
    private static final String HEIGHT_KEY 		= "height";

    private static final String APP_INFO_KEY		= "appinfo";
    private static final String APP_NAME_KEY 	= "appname";
    private static final String APP_VERSION_KEY 	= "appver";
    private static final String SDK_INFO_KEY 		= "sdkinfo";
    private static final String LICENSEE_ID_KEY 	= "licenseeId";
    private static final String SDK_VER_KEY 		= "ver";
    private static final String MODULES_KEY		= "modules";
    private static final String PLATFORM_KEY		= "platform";
    private static final String PLAYER_KEY		= "player";
    private static final String COMMON_KEY		= "common";
    private static final String MPPLAT_KEY		= "mpplat";
    private static final String SOURCEPARSER_KEY	= "sourceparser";
    
    /**
     * putTypedValue picks its parse by these codes; TYPE_DECIMAL is handled exactly like
     * TYPE_DOUBLE.
     */
    public static final int TYPE_INT			= 1;
    public static final int TYPE_LONG			= 2;
    public static final int TYPE_DOUBLE		= 3;
    public static final int TYPE_DECIMAL		= 4;
    public static final int TYPE_STRING		= 5;
    public static final int TYPE_BOOLEAN		= 6;
    
    /**
     * The bases are exclusive because setValue compares with > and <: device keys are 0x1001 to
     * 0x1FFF, app keys 0x2001 to 0x2FFF, and 0x1000, 0x2000 and 0x3000 themselves are dropped.
     */
    public static final int DEVICE_RANGE_BASE 	= 0x1000;
    public static final int APP_RANGE_BASE	 	= 0x2000;
    public static final int RANGE_END			= 0x3000;
    
    public static final int DEVICE_UDID 			= DEVICE_RANGE_BASE + 0x1;
    public static final int DEVICE_MODEL			= DEVICE_RANGE_BASE + 0x2;
    public static final int PROCESSOR_ARCHITECTURE = DEVICE_RANGE_BASE + 0x3;
    public static final int PROCESSOR_FEATURES 	= DEVICE_RANGE_BASE + 0x4;
    public static final int PROCESSOR_CORES 		= DEVICE_RANGE_BASE + 0x5;
    public static final int PROCESSOR_EXTRA_INFO = DEVICE_RANGE_BASE + 0x6;
    public static final int PROCESSOR_VENDOR 	= DEVICE_RANGE_BASE + 0x7;
    public static final int PROCESSOR_MODEL 		= DEVICE_RANGE_BASE + 0x8;
    public static final int OS_TYPE 				= DEVICE_RANGE_BASE + 0x9;
    public static final int OS_VERSION 			= DEVICE_RANGE_BASE + 0xa;
    public static final int OS_EXTRA_FEATURE 	= DEVICE_RANGE_BASE + 0xb;
    public static final int RESOLUTION_WIDTH 	= DEVICE_RANGE_BASE + 0xc;
    public static final int RESOLUTION_HEIGHT 	= DEVICE_RANGE_BASE + 0xd;
    
    public static final int APP_NAME 			= APP_RANGE_BASE + 0x1;
    public static final int APP_VERSION 			= APP_RANGE_BASE + 0x2;
    public static final int LICENSEE_ID 			= APP_RANGE_BASE + 0x3;

    /**
     * Matches the 0 the set methods return on success; they return -1 when a parent object or
     * array lookup yields null.
     */
    public static final int RESULT_OK                   = 0x000;
    
    /**
     * The section fields reference the same objects stored under appinfo and deviceinfo in
     * rootObject, so a put on either section changes the tree that save serializes.
     */
    private JSONObject rootObject = null;
	private JSONObject deviceInfoObject = null;
	private JSONObject appInfoObject = null;
    public DataCollector() throws JSONException {

    	// Attaching both sections here means a save with no values set still writes appinfo and
    	// deviceinfo, each as an empty object.
    	rootObject = new JSONObject();
    	appInfoObject = new JSONObject();
    	if(null != appInfoObject)
    		rootObject.put(APP_INFO_KEY, appInfoObject);
    	deviceInfoObject = new JSONObject();
    	if(null != deviceInfoObject)
    		rootObject.put(DEVICE_INFO_KEY, deviceInfoObject);
    }  
    
    // Keys strictly inside a range go to the device or app section; others are ignored.
    public int setValue(final int key, final Object value) throws JSONException {
    	if(null == rootObject)
    		rootObject = new JSONObject();
    	int lRet = 0;
    	// Example: PROCESSOR_CORES is 0x1005, between 0x1000 and 0x2000, so
    	// setValue(PROCESSOR_CORES, 8) goes to setDeviceInfo and the tree gains
    	// deviceinfo.processor.cores = "8".
    	if(key > DEVICE_RANGE_BASE && key < APP_RANGE_BASE)
    		lRet = setDeviceInfo(key, value);
    	else if(key > APP_RANGE_BASE && key < RANGE_END) 
    		lRet = setAppInfo(key, value);
        // A stored key and an ignored key both return 0, so the result cannot tell them apart;
        // only -1 signals that nothing was written for a recognised key.
        return lRet;
    }
    
    /**
     * Returns -1 only when rootObject is null; any file error is logged inside writeToFile and the
     * result stays 0.
     */
    public int save() {
    	int lRet = 0;
    	if(null == rootObject)
    		lRet = -1;
    	else
    		writeToFile( rootObject.toString() );
    	return lRet;
    }
    /**
     * Converts aValue through toString and then parses it by type: "42" with TYPE_INT becomes the
     * number 42, "4.5" with TYPE_INT throws NumberFormatException, and an unknown type stores the
     * four-letter string "null", not JSON null. A null aValue throws NullPointerException; a null
     * parent returns -1.
     */
    private int putTypedValue(JSONObject aparentObj, String name, int type, Object aValue) throws JSONException {
    	if(null == aparentObj)
    		return -1;
        switch (type) {
            case TYPE_INT:
            	aparentObj.put(name, Integer.parseInt(aValue.toString()));
                break;
            case TYPE_LONG:
            	aparentObj.put(name, Long.parseLong(aValue.toString()));
                break;
            case TYPE_DOUBLE:
            case TYPE_DECIMAL:
            	aparentObj.put(name, Double.parseDouble(aValue.toString()));
                break;
            case TYPE_STRING:
            	aparentObj.put(name, aValue.toString());
                break;
            case TYPE_BOOLEAN:
            	aparentObj.put(name, Boolean.parseBoolean(aValue.toString()));
                break;
            default:
            	aparentObj.put(name, "null");
                break;
        }
        return 0;
    }
    /**
     * Reusing an existing member lets consecutive processor, OS or resolution keys fill one shared
     * nested object. If objName already holds something that is not an object, getJSONObject
     * throws JSONException; a null parent returns null, which the callers turn into -1.
     */
    private JSONObject getOrCreateObject(JSONObject parentObject, String objName) throws JSONException {   	
    	JSONObject outObject = null;
    	if(null == parentObject)
    		return null;
		if(parentObject.has(objName))
			outObject = parentObject.getJSONObject(objName);
		else{
			outObject = new JSONObject();
			parentObject.put(objName, outObject);
		}
    	return outObject;
    }
    /**
     * Same get-or-create pattern for arrays, so every module entry lands in one shared modules
     * array instead of replacing it.
     */
    private JSONArray getOrCreateArray(JSONObject parentObject, String arrayName) throws JSONException {
    	JSONArray arrayObj = null;
    	if(null == parentObject)
    		return null;
		if ( parentObject.has( arrayName ) )
			arrayObj = parentObject.getJSONArray( arrayName );
		else {
			arrayObj = new JSONArray();
			parentObject.put( arrayName, arrayObj );
		}
    	return arrayObj;
    }
    /**
     * Every value is stored with toString, so a numeric 8 becomes the string "8", and a null
     * aValue throws NullPointerException. Setting the same key again overwrites the earlier value;
     * a device-range key with no case here is ignored and still returns 0.
     */
    private int setDeviceInfo(final int key, final Object aValue) throws JSONException {
    	if(null == deviceInfoObject) {
    		deviceInfoObject = new JSONObject();
    		if(null != deviceInfoObject)
    			rootObject.put(DEVICE_INFO_KEY, deviceInfoObject);
    	}
    	JSONObject parentObject = null;
    	switch(key) {
    		case DEVICE_UDID:
    			deviceInfoObject.put(UDID_KEY, aValue.toString());
    		    break;
    		case DEVICE_MODEL:
    			deviceInfoObject.put(DEVICE_MODEL_KEY, aValue.toString());
    		    break;
    		case PROCESSOR_ARCHITECTURE:
    			// The six processor keys, 0x1003 to 0x1008, all write into the single nested
    			// processor object.
    			parentObject = getOrCreateObject(deviceInfoObject, PROCESSOR_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(ARCHITECTURE_KEY, aValue.toString());
    		    break;
    		case PROCESSOR_FEATURES:
    			parentObject = getOrCreateObject(deviceInfoObject, PROCESSOR_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(FEATURES_KEY, aValue.toString());
    		    break;
    		case PROCESSOR_CORES:
    			parentObject = getOrCreateObject(deviceInfoObject, PROCESSOR_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(CORES_KEY, aValue.toString());
    		    break;
    		case PROCESSOR_EXTRA_INFO:
    			parentObject = getOrCreateObject(deviceInfoObject, PROCESSOR_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(EXTRA_INFO_KEY, aValue.toString());
    		    break;
    		case PROCESSOR_VENDOR:
    			parentObject = getOrCreateObject(deviceInfoObject, PROCESSOR_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(VENDOR_KEY, aValue.toString());
    		    break;
    		case PROCESSOR_MODEL:
    	    	parentObject = getOrCreateObject(deviceInfoObject, PROCESSOR_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(MODEL_KEY, aValue.toString());
    		    break;
    		case OS_TYPE:
    			// The three OS keys, 0x1009 to 0x100B, share the nested "OS" object.
    			parentObject = getOrCreateObject(deviceInfoObject, OS_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(OS_TYPE_KEY, aValue.toString());
    		    break;
    		case OS_VERSION:
    			parentObject = getOrCreateObject(deviceInfoObject, OS_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(VERSION_KEY, aValue.toString());
    		    break;
    		case OS_EXTRA_FEATURE:
    			parentObject = getOrCreateObject(deviceInfoObject, OS_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(EXTRA_FEATURE_KEY, aValue.toString());
    		    break;
    		case RESOLUTION_WIDTH:
    			// Width 1920 and height 1080 end up as resolution
    			// {"width":"1920","height":"1080"}, both strings.
    			parentObject = getOrCreateObject(deviceInfoObject, RESOLUTION_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(WIDTH_KEY, aValue.toString());
    		    break;
    		case RESOLUTION_HEIGHT:
    			parentObject = getOrCreateObject(deviceInfoObject, RESOLUTION_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(HEIGHT_KEY, aValue.toString());
    		    break;
    		default:
    		    break;
    	}
    	return 0;
    }
    /**
     * Name, version and SDK version go straight into appinfo; the licensee id and module versions
     * go under the nested sdkinfo object.
     */
    private int setAppInfo(final int key, final Object aValue) throws JSONException {
    	if(null == appInfoObject) {
    		appInfoObject = new JSONObject();
    		if(null != appInfoObject)
    			rootObject.put(APP_INFO_KEY, appInfoObject);
    	}

    	JSONObject parentObject = null;
    	JSONArray modulesArray = null;
    	JSONObject moduleObj = null;
    	switch(key) {
    		case APP_NAME:
    			appInfoObject.put(APP_NAME_KEY, aValue.toString());
    		    break;
    		case APP_VERSION:
        		appInfoObject.put(APP_VERSION_KEY, aValue.toString());
    		    break;
    		case LICENSEE_ID:
    			parentObject = getOrCreateObject(appInfoObject, SDK_INFO_KEY);
    			if(null == parentObject)
    				return -1;
    			parentObject.put(LICENSEE_ID_KEY, aValue.toString());
    		    break;
    		case SDK_VERSION:
    			appInfoObject.put(SDK_VER_KEY, aValue.toString());
    		    break;
    		// Module keys append rather than overwrite: setValue(MODULE_PLATFORM, "1.2") adds
    		// {"version":"1.2","name":"platform"} to appinfo.sdkinfo.modules, and a second call
    		// adds another entry instead of replacing the first.
    		case MODULE_PLATFORM:
    			parentObject = getOrCreateObject(appInfoObject, SDK_INFO_KEY);
    			if(null == parentObject)
    				return -1;
    			modulesArray = getOrCreateArray(parentObject, MODULES_KEY);
    			
    			if(null == modulesArray)
    				return -1;
    			moduleObj = new JSONObject();
    			moduleObj.put(VERSION_KEY, aValue.toString());
    			moduleObj.put("name", PLATFORM_KEY);
    			modulesArray.put(moduleObj);    	
    		    break;
    		case MODULE_PLAYER:
    			parentObject = getOrCreateObject(appInfoObject, SDK_INFO_KEY);
    			if(null == parentObject)
    				return -1;
    			modulesArray = getOrCreateArray(parentObject, MODULES_KEY);
    			
    			if(null == modulesArray)
    				return -1;
    			moduleObj = new JSONObject();
    			moduleObj.put(VERSION_KEY, aValue.toString());
    			moduleObj.put("name", PLAYER_KEY);
    			modulesArray.put(moduleObj);  
    		    break;
    		case MODULE_COMMON:
    			parentObject = getOrCreateObject(appInfoObject, SDK_INFO_KEY);
    			if(null == parentObject)
    				return -1;
    			modulesArray = getOrCreateArray(parentObject, MODULES_KEY);
    			
    			if(null == modulesArray)
    				return -1;
    			moduleObj = new JSONObject();
    			moduleObj.put(VERSION_KEY, aValue.toString());
    			moduleObj.put("name", COMMON_KEY);
    			modulesArray.put(moduleObj);  

    		    break;
    		case MODULE_MPPLAT:
    			parentObject = getOrCreateObject(appInfoObject, SDK_INFO_KEY);
    			if(null == parentObject)
    				return -1;
    			modulesArray = getOrCreateArray(parentObject, MODULES_KEY);
    			
    			if(null == modulesArray)
    				return -1;
    			moduleObj = new JSONObject();
    			moduleObj.put(VERSION_KEY, aValue.toString());
    			moduleObj.put("name", MPPLAT_KEY);
    			modulesArray.put(moduleObj);  
    		    break;
    		case MODULE_SOURCEPARSER:
    			parentObject = getOrCreateObject(appInfoObject, SDK_INFO_KEY);
    			if(null == parentObject)
    				return -1;
    			modulesArray = getOrCreateArray(parentObject, MODULES_KEY);
    			
    			if(null == modulesArray)
    				return -1;
    			moduleObj = new JSONObject();
    			moduleObj.put(VERSION_KEY, aValue.toString());
    			moduleObj.put("name", SOURCEPARSER_KEY);
    			modulesArray.put(moduleObj);  
    		    break;
    		// An app-range key with no case, such as 0x200B, is dropped and still returns 0.
    		default:
    		    break;
    	}

    	return 0;
    }
    
    /**
     * An empty message returns before touching storage, so any file from an earlier save stays in
     * place. Otherwise the text goes to jsontext.txt at the root of external storage, replacing
     * the old file.
     */
    private void writeToFile(String msg) {
    	if(msg.length() == 0)
    		return ;
		String path = Environment.getExternalStorageDirectory().getPath() + "/jsontext.txt"; 
		
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
		try {
			// A failure here is only logged; opening the stream below creates the file if it is
			// missing, and only a failure to open makes the method return without writing.
			file.createNewFile();
		} catch (IOException e2) {
			Log.d("ammfDatacollection", e2.getMessage());
			e2.printStackTrace();
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			Log.d("ammfDatacollection", e1.getMessage());
			e1.printStackTrace();
			return;
		}

		try {
			// getBytes() uses the platform default charset.
			fos.write(msg.getBytes());
			fos.flush();
		} catch (IOException e) {
			Log.d("ammfDatacollection", e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the stream even when write or flush throws; a
				// failure to close is only printed.
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

    }
}
