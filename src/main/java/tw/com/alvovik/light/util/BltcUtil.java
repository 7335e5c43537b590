/*
 * Static helpers for an Android lighting app. They show confirm dialogs for unreachable lights,
 * look up resources, and convert between boolean and int collections, byte arrays, hex and comma
 * strings, bit maps and screen units. They also show toasts, match MAC suffixes, read BLE
 * advertisement records and compute a CRC-16. Creating a BltcUtil instance stores a context and a
 * main-looper Handler in static fields. Resource lookups, unit conversions, month names and toasts
 * read those fields, so an instance must exist first. Only getStringResource checks for a missing
 * context. The advertisement getters split raw bytes into records with advertiseDataToTypePacket,
 * then read fixed offsets from the first manufacturer record of size 30.
 */
package tw.com.alvovik.light.util;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.telink.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

public class BltcUtil {
	private static Context mContext;
	private static Handler mHandler; // ui thread handler
    /**
     * Each construction overwrites both static fields, so the most recently passed context wins
     * for every static helper.
     */
    public BltcUtil(Context context)
    {
    	mContext = context;
    	mHandler = new Handler(mContext.getMainLooper());
    }
    
	/**
	 * The message is the offline text formatted with lightName. Confirm runs go and cancel runs
	 * noGo, and either is skipped when null.
	 */
	public static void showOffLineWarning(Context context, String lightName, final Runnable go, final Runnable noGo) {
		//alert dialog
		BltcDialogConfirm dialog = new BltcDialogConfirm(context);
		
		dialog.setTitle(context.getString(R.string.target_offline_title));
		dialog.setMessage(String.format(context.getString(R.string.target_offline_message), lightName));
		dialog.setButtonName(
				context.getString(R.string.button_confirm), 
				context.getString(R.string.button_cancel));
		
		dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {			
			@Override
			public void onPositiveButtonClick(View v) {
				if ( go != null )
					go.run();
			}
			
			@Override
			public void onNegativeButtonClick(View v) {
				if ( noGo != null )
					noGo.run();
			}
		});
		dialog.show();
	}
	
/**
 * Builds the same dialog as showOffLineWarning, with the message formatted from lightName.
 */
public static void showGroupMemberOffLineWarning(Context context, String groupName, String lightName, final Runnable go, final Runnable noGo) {
		
		//alert dialog
		BltcDialogConfirm dialog = new BltcDialogConfirm(context);
		
		dialog.setTitle(context.getString(R.string.target_offline_title));
		dialog.setMessage(String.format(context.getString(R.string.target_offline_message), lightName));
		dialog.setButtonName(
				context.getString(R.string.button_confirm), 
				context.getString(R.string.button_cancel));
		
		dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {			
			@Override
			public void onPositiveButtonClick(View v) {
				if ( go != null )
					go.run();
			}
			
			@Override
			public void onNegativeButtonClick(View v) {
				if ( noGo != null )
					noGo.run();
			}
		});
		dialog.show();
	}
	
	public static String getStringResource(int id) {
		// Returns placeholder text instead of throwing when no instance has stored a context yet.
		if ( mContext == null )
			return "GET EMPTY";
		String str = mContext.getResources().getString(id);
		if(str == null)
			return "GET EMTPY";
		else
			return str;
	}
	
	public static int getIntegerResource(int id) {
		return mContext.getResources().getInteger(id);
	}
	
	public static int getColorResource(int id) {
		return mContext.getResources().getColor(id);
	}

    /**
     * Writes each flag as 1 or 0 joined by commas, e.g. {true,false,true} gives "1,0,1". An empty
     * array gives an empty string.
     */
    public static String booleanArrayToString(boolean[] input)
    {
    	StringBuilder sb = new StringBuilder();
    	for ( int i = 0; i < input.length; i++ ) {
	    	if ( input[i] )
	    		sb.append("1");
	    	else
	    		sb.append("0");
	    	if ( i < input.length - 1 ) {
	    		sb.append(",");
	    	}
    	}
    	return sb.toString();
    }
    
    /**
     * Only an exact "1" token becomes true. Because "".split(",") yields one empty token, an empty
     * string gives {false}, not an empty array.
     */
    public static boolean[] stringToBooleanArray(String str)
    {
    	String[] strArr = str.split(",");
    	boolean[] bArr = new boolean[strArr.length];
    	for ( int i = 0; i < strArr.length; i++ ) {
    		if ( strArr[i].equals("1") ) {
    			bArr[i] = true;
    		}
    		else {
    			bArr[i] = false;
    		}
    	}
    	return bArr;
    }
    
    public static int bytesToInt(byte[] b) {
        if(b.length != 4)
            return 0;
        else {
            // Little-endian, with each byte masked to avoid sign extension: {0x01,0x02,0x00,0x00}
            // gives 0x0201 = 513. Any other length returns 0, which looks the same as four zero
            // bytes.
            int i = (b[0] & 0xFF) |
                    (b[1] & 0xFF) << 8 |
                    (b[2] & 0xFF) << 16 |
                    (b[3] & 0xFF) << 24;
            return i;
        }
    }
    
    public static String intListToString(List<Integer> list)
    {
    	if ( list == null )
    		return "";
    	
    	// Arrays.toString adds brackets and ", ", so [1,2] becomes "[1, 2]". A null list gives "".
    	return Arrays.toString(list.toArray(new Integer[list.size()]));
    }
    
    public static List<Integer> stringToIntList(String str)
    {
    	String[] strings = str.split(",");
    	ArrayList<Integer> list= new ArrayList<Integer>();
    	// Tokens that fail Integer.parseInt are dropped silently. Since parseInt does not trim,
    	// "3,x, 5" yields only [3].
    	for ( int i = 0; i < strings.length; i++ ) {
    		try {
    			list.add(Integer.parseInt(strings[i]));
    		}
    		catch (Exception e) {
    		}
    	}
    	return list;
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes, char separatorChar) {
        // Two hex digits per byte plus one separator between bytes gives 3n-1 chars. Math.max
        // keeps an empty input at length 0 instead of -1. For example, {0x0A,(byte)0xFF} with ':'
        // gives "0A:FF".
        char[] hexChars = new char[Math.max(0, bytes.length * 2 + (bytes.length - 1))];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            if ( j < bytes.length - 1 ) {
            	hexChars[j * 3 + 2] = separatorChar;
            }
        }
        return new String(hexChars);
    }
    
    public static byte[] byteArrayReverse(byte[] bArray)
    {
    	// Builds a new reversed array and leaves the input untouched.
    	byte[] mArray = new byte[bArray.length];
    	for ( int i = 0; i < bArray.length; i++ ) {
    		mArray[bArray.length - 1 - i] = bArray[i];
    	}
    	return mArray;
    }
    
    public static long bytesToLong(byte[] bArray)
    {
    	long v = 0;
    	long factor = 1;
    	
        for ( int i = 0; i < bArray.length; i++ ) {
        	// Big-endian: the last byte gets factor 1. The unmasked cast sign-extends, so
        	// {0x01,0x02} gives 258 but {(byte)0xFF} gives -1.
        	v += (long)bArray[bArray.length - i - 1] * factor;
        	factor <<= 8;
        }
        return v;
        
    }

    public static void setBitMap(byte[] bitMap, int index, int minIndex)
    {
    	// Indices below 1 or below minIndex are ignored, and so is an index past the array end.
    	if ( index < 1 || index < minIndex ) {
    		return;
    	}
    	
    	// Bits are stored least-significant first. With index 10 and minIndex 1, the offset is 9,
    	// so the code sets bit 1 of byte 1.
    	int offset = index - minIndex;
    	int arrayIndex = offset / 8;
    	int bitIndex = offset % 8;
    	
    	byte setMask = (byte)(1 << bitIndex);
    	
		if ( arrayIndex >= bitMap.length ) {
			return;
		}
    	
		bitMap[arrayIndex] = (byte)(bitMap[arrayIndex] | setMask);
    }
    
    // byte array to int list
    public static ArrayList<Integer> bitMapToIntList(byte[] bitMap, int minValue)
    {
    	// Reverses setBitMap in ascending order: bit j of byte i yields i*8+j+minValue. Byte 1 =
    	// 0x02 with minValue 1 gives [10].
    	ArrayList<Integer> arrayList = new ArrayList<>();
    	byte mask;
    	for ( int i = 0; i < bitMap.length; i++ ) {
    		for ( int j = 0; j < 8; j++ ) {
    			// At j=7 the mask is the negative byte 0x80, but the AND is still nonzero exactly
    			// when bit 7 is set.
    			mask = (byte)(1 << j);
    			if ( (bitMap[i] & mask) != 0 ) {
    				arrayList.add(i * 8 + j + minValue);
    			}
    		}
    	}
    	
    	return arrayList;
    }
    
    /**
     * Joins elements with bare commas and no brackets or spaces, so [1,2] gives "1,2", which
     * stringToIntList parses back.
     */
    public static String listToString(List<?> list) {
    	StringBuilder sb = new StringBuilder();
    	Object object;
    	for ( int i = 0; i < list.size(); i++ ) {
    		object = list.get(i);
    		if ( i == 0 ) {
    			sb.append(object);
    		}
    		else {
    			sb.append(",");
    			sb.append(object);
    		}
    	}
    	return sb.toString();
    }
    
    public static boolean isExistInStringArray(String[] array, String forFind)
    {
    	boolean isExist = false;
		for ( int i = 0; i < array.length; i++ ) {
			if ( array[i].equals(forFind) ) {
				isExist = true;
				break;
			}
		}
		return isExist;
    }
    
    public static int pxToDp(int px) {
    	// Scales by the physical horizontal dpi rather than the logical density. With xdpi 320 the
    	// factor is 2, so 100 px gives 50 dp.
    	float densityX = mContext.getResources().getDisplayMetrics().xdpi;
    	
    	return Math.round((float)px / (densityX / 160.0f));
    }
    
    public static int dpToPx(int dp) {
    	float densityX = mContext.getResources().getDisplayMetrics().xdpi;
    	
    	return Math.round((float)dp * (densityX / 160.0f));
    }
    
    /**
     * A single shared Toast is reused, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private static Toast toast;
    
    public static void showToastMsg(final String msg) {
    	// Posting to the main-looper handler lets callers on any thread show a toast, since the
    	// Toast is built and shown on that looper.
    	mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
		        if ( toast == null ) {
		        	toast = Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_LONG);
		        }
		        else {
		        	toast.setText(msg);
		        	toast.setDuration(Toast.LENGTH_LONG);
		        }
		        toast.show();
			}
		});
    }
    
    public static boolean isMacMatch(String mac1, String mac2) {
    	
    	if ( mac1 == null || mac2 == null ) {
    		return false;
    	}
    	
    	// Colons are removed and only the last 8 hex characters are compared, ignoring case.
    	// "AA:BB:CC:DD:EE:FF" matches "11:22:cc:dd:ee:ff". Shorter strings are compared whole.
    	String mac1Strip = mac1.replace(":", "");
    	String mac2Strip = mac2.replace(":", "");
    	
    	if ( mac1Strip.length() > 8 ) {
    		mac1Strip = mac1Strip.substring(mac1Strip.length() - 8, mac1Strip.length());
    	}
    	
    	if ( mac2Strip.length() > 8 ) {
    		mac2Strip = mac2Strip.substring(mac2Strip.length() - 8, mac2Strip.length());
    	}
    	
    	if ( mac1Strip.equalsIgnoreCase(mac2Strip) ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    public static int getBooleanCount(boolean[] checks, boolean checked) {
    	
    	int count = 0;
    	for ( int i = 0; i < checks.length; i++ ) {
    		if ( checks[i] == checked ) {
    			count++;
    		}
    	}
    	return count;
    }
    
	public static int spToPx(float sp, Context context) {
	    // The int cast truncates toward zero, so 10.7 px becomes 10.
	    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
	            context.getResources().getDisplayMetrics());
	    
	    return px;
	}
	
	/**
	 * Each record is a length byte L, then a type byte, then L-1 data bytes. {0x02,0x01,0x06}
	 * yields size 2, type 0x01 and data {0x06}. Parsing stops at a zero length or when a length
	 * byte is the last byte.
	 */
	private static ArrayList<AdvData> advertiseDataToTypePacket(byte[] advData) {
    	int offset = 0;
    	ArrayList<AdvData> datas = new ArrayList<AdvData>();
		if (advData.length == 0) {
			return datas;
		}
		do {
			AdvData packet = new AdvData();
			packet.size = advData[offset] & 0xFF;
			if (packet.size == 0) {
				return datas;
			}
			offset++;
			if(offset >= advData.length) {
				return datas;
			}
			packet.type = advData[offset];
			offset++;
			
			byte[] data = new byte[packet.size - 1];
			for (int i = 0; i < packet.size - 1; i++) {
				// Data bytes past the end of the input are left as zero rather than raising an
				// exception.
				if (offset + i < advData.length) {
					data[i] = advData[offset + i];
				}
			}
			offset += data.length;
			packet.data = data;
			
			datas.add(packet);
		} while (offset < advData.length);
		return datas;
	}
	
	public static byte getOtaCodeFromAdvertise(byte[] advData) {
			
        // Returns data byte 25 of the first manufacturer record with size 30, which holds 29 data
        // bytes. Returns 0 when none is found.
        ArrayList<AdvData> datas = advertiseDataToTypePacket(advData);
        
        for (int i = 0; i < datas.size(); i++) {
            AdvData d = (AdvData) datas.get(i);
            // 0xFF: manufacturer specific data
            if (d.type == (byte) 0xFF && d.size == 30) {
            	return d.data[25];
            }
        }
        return 0;
    }
    
    public static byte getChipTypeFromAdvertise(byte[] advData) {
        ArrayList<AdvData> datas = advertiseDataToTypePacket(advData);
        
        for (int i = 0; i < datas.size(); i++) {
            AdvData d = (AdvData) datas.get(i);
            if (d.type == (byte) 0xFF && d.size == 30) {
            	// Returns data byte 27 from the same size-30 manufacturer record, or 0 when none
            	// is found.
            	return d.data[27];
            }
        }
        return 0;
    }
    
    public static BltcLight.SType getSTypeFromAdvertise(byte[] advData) 
    {
        ArrayList<AdvData> datas = advertiseDataToTypePacket(advData);
        BltcLight.SType stype = BltcLight.SType.UNKNOW; 
        
        for (int i = 0; i < datas.size(); i++) {
            AdvData d = (AdvData) datas.get(i);
            if (d.type == (byte) 0xFF && d.size == 30) {
            	 // Data byte 28 is read unsigned and mapped through BltcLights. The result stays
            	 // UNKNOW when no matching record exists.
            	 return BltcLights.getInstance().getStype(d.data[28] & 0xFF);
            }
        }
        return stype;
    }
    
    public static String getFwVerFromAdvertise(byte[] advData) {
        ArrayList<AdvData> datas = advertiseDataToTypePacket(advData);
        
        for (int i = 0; i < datas.size(); i++) {
            AdvData d = (AdvData) datas.get(i);
            if (d.type == (byte) 0xFF && d.size == 30) {
            	// Data bytes 18 through 21 form the version string. The method returns null when
            	// no size-30 manufacturer record is present.
            	byte[] ver = new byte[4];

            	ver[0] = d.data[18];
            	ver[1] = d.data[19];
            	ver[2] = d.data[20];
            	ver[3] = d.data[21];
            	
            	return Strings.bytesToString(ver);
            }
        }
        
        return null;
    }
    
    public static String getMonthString(int index) {
    	// The index is zero-based into the month array resource. An out-of-range index throws
    	// ArrayIndexOutOfBoundsException.
    	return mContext.getResources().getStringArray(R.array.array_month_simple)[index];
    }
    
    public static int crc16(final byte[] buffer)
    {
    	// Uses init 0xFFFF, the reflected polynomial 0xA001 and no final XOR, which are the Modbus
    	// CRC-16 parameters. The ASCII bytes "123456789" give 0x4B37, and the result always fits
    	// in 16 bits.
    	int crc=0xffff;
    	int ply=0xa001; 

    	for (byte b: buffer)
    	{
    		// Masking with 0xff stops a negative byte from sign-extending into the upper bits.
    		crc=((crc&0xffff)^ (0xff&b));
    		for (int i=0 ; i<8; i++)
    		{
    			if((crc&0x0001)==1)
    				crc=((crc>>1)^ply );
    			else
    				crc=crc >>1;
    		}
    	}
    	
	    // Logs the whole buffer in hex on every call.
	    BltcDebug.DbgLog("crc16", 
	    		"buf=" + BltcUtil.bytesToHex(buffer, ',') +
	    		",crc=0x" + Integer.toHexString(crc).toUpperCase());
    	
    	return crc;
    }
    
    public static String intArrayToHexString(int[] array)
    {
    	StringBuilder sb = new StringBuilder();
    	for ( int i = 0; i < array.length; i++ ) {
    		// Prints lowercase hex without padding, so {10,255} gives "0xa,0xff". A negative value
    		// prints as eight two's-complement digits.
    		sb.append("0x" + Integer.toHexString(array[i]));
    		if ( i != array.length - 1 ) {
    			sb.append(",");
    		}
    	}
    	
    	return sb.toString();
    }
    
    public static int booleanToInt(boolean bool) {
    	if ( bool ) {
    		return 1;
    	}
    	else {
    		return 0;
    	}
    }
    
    public static boolean intToBoolean(int value) {
    	// Only 1 maps to true. Values such as 2 or -1 give false.
    	if ( value == 1 ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * size is the record's length byte, which counts the type byte, so data.length is size-1.
     */
    private static class AdvData {
    	byte type;
    	byte[] data;
    	int size;
    }
}
