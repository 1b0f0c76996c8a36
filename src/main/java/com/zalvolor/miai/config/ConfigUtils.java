package com.zalvolor.miai.config;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zalvolor.miai.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigUtils {
	static final String TAG = "ConfigUtils";
	
	public static String myError = "";
	public static boolean haveDataError = false;
	
	String baseDir = ""; // used for saving/getting/checking config files
	Context mContext = null;
	boolean useDefaultConfig = false;
	
	public ConfigUtils(String basedir, boolean useInternalConfig, Context c) {
		 baseDir = basedir;    
		 useDefaultConfig = useInternalConfig;
		 mContext = c;
	}
	
	// Check if a file exists
	public boolean checkIfFileExists(String filename) {
		
		boolean fbool = false;
		
		File file = new File(filename);
		if(file.exists()) {
			fbool = true;
		}

		return fbool;
	}
	
    public void readAndWriteResourcefile() {
		
		// STEP 1: Check if we have a configuration file stored in the base directory and create it if necessary
		String miai_file_name = baseDir + File.separator + "miai_resources.json";
		
		if(useDefaultConfig) {
			// If we are using the default configuration file, then we don't want to put it in the directory using the same name as the proper configuration
			miai_file_name = baseDir + File.separator + "miai_resources_internal.json";
			writeResourceFile(miai_file_name, "miai_resources_internal", "json", R.raw.miai_resources_internal);
		}
		else {
			if(!checkIfFileExists(miai_file_name)) {
				writeResourceFile(miai_file_name, "miai_resources", "json", R.raw.miai_resources);
			}
		}
    }
    
    public void writeResourceFile(String miai_file_name, String fileName, String fileExtension, int resource) {
		
		File f = new File(miai_file_name);
		
		String content = "";
		
		if(!f.exists()) {
			
			// Get resource file to write it to the resources
			try {
				InputStream is = mContext.getResources().openRawResource(resource);
				int size = is.available();
	            byte[] buffer = new byte[size];
	            is.read(buffer);
	            is.close();
	            content = new String(buffer);
			}
	        catch(Exception e) {	
	        	e.printStackTrace();
	        }

			// Now actually write the file
			writeJobs(fileName, content, fileExtension);
			
		}
    }
    
    /**
	 * Writing Jobs To File
	 * This will write the given json data to the configuration file in the base directory.
	 * @param content passed in is a json string
	 */
	public void writeJobs(String fileName, String content, String fileExtension) {
		  FileOutputStream fos = null;
		  
		  try {
		      String str = baseDir + File.separator + fileName + "." + fileExtension;
		      byte[] data = content.getBytes("UTF-8");

		      fos = new FileOutputStream(str);
		      fos.write(data);
		    	  
		    } catch (FileNotFoundException e) {
		    		System.out.println("FileNotFoundException : " + e);
		    		Toast.makeText(mContext, "FileNotFoundException : " + e, Toast.LENGTH_LONG).show();
		    } catch (IOException ioe) {
		    		System.out.println("IOException : " + ioe);
		    		Toast.makeText(mContext, "IOException : " + ioe, Toast.LENGTH_LONG).show();
			} catch(Exception es) {
				System.out.println("Exception while trying to save/write data: " + es);
				Toast.makeText(mContext, "Exception while trying to save/write data: " + es, Toast.LENGTH_LONG).show();
				myError = es.getMessage();
				haveDataError = true;
			}
		    finally {
		      if (fos != null) {
		        try {
		          fos.close();
		        } catch (Exception e) {
		          e.printStackTrace();
		        }
		      }
		    }
	}
	

	/**
	 * Make sure we have an actual configuration file (Json type, matching the given string file) before reading this
	 * @param filename
	 */
	public JSONObject checkForJsonConfigFile(String filename) {
		
		JSONObject json = null;
		
		String fullName = baseDir + File.separator + filename;
		File file = new File(fullName);
		if(file.exists()) {
			// Read file if it exists
			json = getJsonObjectFromResource(fullName);
		}

		return json;
	}
	
	/**
     * Convert an InputStream to String
     * @param is
     * @return
     * @throws IOException
     */
    public String convertStreamToString(InputStream is) throws IOException {
        
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
        	
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        catch(OutOfMemoryError oe) {
        	oe.printStackTrace();	
        	haveDataError = true;
			myError = oe.getMessage();
        }
        
        reader.close();

        return sb.toString();
    }
	
	/**
	 * Read a resource file and render it in a json array
	 * @param filePath
	 * @return a JSONArray
	 */
	public JSONArray getJsonArrayFromResource(String filePath) {
		
    	JSONArray streamArr = null;
    
    	try {
        	streamArr = new JSONArray();
    		File file = new File(filePath);
			FileInputStream input = new FileInputStream(file);
			
			String json_resources = convertStreamToString(input);
			
			//make sure to close our file stream
			input.close();
			//create a new json array bound to the json string
			streamArr = new JSONArray(json_resources);
			
        } catch(Exception e) {
        	e.printStackTrace();
        	Log.e(TAG, "getJsonFromResource error: " + e.getMessage());
        }
    	
    	return streamArr;
    }
	
	/**
	 * Read a resource file and render it in a json object
	 * @param filePath
	 * @return a JSONObject
	 */
	public JSONObject getJsonObjectFromResource(String filePath) {
		
    	JSONObject jobj = null;
    
    	try {
        	jobj = new JSONObject();
    		File file = new File(filePath);
			FileInputStream input = new FileInputStream(file);
			
			String json_resources = convertStreamToString(input);
			
			//make sure to close our file stream
			input.close();
			//create a new json object bound to the json string
			jobj = new JSONObject(json_resources);
			
        } catch(Exception e) {
        	e.printStackTrace();
        	Log.e(TAG, "getJsonFromResource error: " + e.getMessage());
        }
    	
    	return jobj;
    }

}
