package com.valtarel.sdk.util2;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.model.KeyValueRecord;

public class DataKeyUtil {
	
    /**
     * DataBase에서 Key에 해당하는 Value를 리턴
     * @param context
     * @param key 찾고자 하는 key
     * @return key에 해당하는 value
     */
    public static String readDbKey(Context context, String key){
    	// Returns "" when the cursor is null or reading the first row throws, for example when no
    	// row matches the key.
    	String value = "";
    	PmsDatabase db = PmsDatabase.getInstance(context);
    	Cursor c = db.queryDataByKey(key);
		if(c == null) {
			Log.e("DataKeyUtil", "getDBKey: Cursor null");
			return "";
		}
		
		try{
			c.moveToFirst();
			KeyValueRecord rec = new KeyValueRecord(c);
            value = rec.value;
		}catch (Exception e){
		}finally{
			if(c != null) c.close();
		}
		
		return value;
    }
    
    /**
     * 해당 key, value로 키를 write함.
     * @param context
     * @param key write할 key
     * @param value write할 value
     */
    public static void writeDbKey(Context context, String key, String value){
		PmsDatabase db = PmsDatabase.getInstance(context);

		// add new keyID if not exits
		if(db.countDataByKey(key) > 0){
			Cursor c = db.queryDataByKey(key);
			c.moveToFirst();
			KeyValueRecord rec = new KeyValueRecord(c);
			String keyValue = rec.value;
			c.close();
			// value must be non-null here, or equals throws.
			if (!value.equals(keyValue)){
				db.updateDataValue(key, value);
			}
		}else{
			KeyValueRecord rec = new KeyValueRecord();
			rec.key = key;
			rec.value = value;
			db.insertKeyValue(rec);
		}
    }
}
