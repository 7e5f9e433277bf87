package pl.renvivo.extended_library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public class UsefulOperations {
    //zmiana array listy
    public static String changeArrayListToBDString(ArrayList<? extends Object> Arrayl)
    {
        // Turns [a, b] into "('a','b')" for an SQL IN list, one quoted value per element, so
        // brackets and commas inside a value stay in it. An empty list gives "('')".
        String ret = "(";
        for (Object element : Arrayl)
            // escape quotes so values cannot break out of the SQL literal
            ret += "'" + String.valueOf(element).replace("'", "''") + "',";
        return Arrayl.isEmpty() ? "('')" : ret.substring(0, ret.length() - 1) + ")";
    }

    //zmiana array listy
    public static String changeArrayToBDString(String[] Arrayl)
    {
        int len =  Arrayl.length;
        String ret = "(";
        for(int a=0; a<len; a++)
        {
            // escape quotes so values cannot break out of the SQL literal
            ret+= "'"+String.valueOf(Arrayl[a]).replace("'", "''")+"',";
        }
        // Drops the trailing comma. An empty array gives just ")".
        ret = ret.substring(0,ret.length()-1)+")";
        return ret;
    }

    //Zmiana object do stringu
    public static String changeObjectToString(HashMap<?, ?> map ){
        // One "key: value" line per entry in HashMap iteration order, with the last newline
        // trimmed. A null value throws.
        String ret = "";
        int i=0;
        for (Object key : map.keySet()) {
            ret += key+": "+map.get(key).toString()+"\n";
            i++;
        }

        if(i>0)
            ret = ret.substring(0, ret.length()-1);
        return ret;
    }

    //zmienia string do table :array
    public static String[] changeTableStringToTable(String textToConvert)
    {
        if(textToConvert == null)
            return null;
        // split drops trailing empty strings, so "a,b,," gives two elements.
        return textToConvert.split(",");
    }

    //zmienia string do table do string
    public static String changeTableToTableString(String[] dataTableS)
    {
        String ret = "";
        for(int i = 0; i<dataTableS.length;i++)
            ret += dataTableS[i]+",";
        if(ret.length()<1)
            return ret ;
        else
            return ret.substring(0,ret.length()-1);
    }

    public static String generateMD5(String textToConvert) {
        String digest = null;
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.reset();
            md.update(textToConvert.getBytes());
            byte[] resultByte = md.digest();
            BigInteger bigInt = new BigInteger(1,resultByte);
            // getBytes uses the platform default charset.
            digest = String.format("%032x", bigInt);

        }catch(Exception e){
            e.printStackTrace();
        }
        return digest;

    }

    public static  Typeface getFont(Context cont, String name)
    {
        return  (Typeface.createFromAsset(cont.getAssets(), name));
    }


    public static void copyDataBaseIfNotExistsFromAssets(Context context, String databaseSource) throws IOException {
        copyDataBaseIfNotExistsFromAssets(context, databaseSource, false);
    }
    public static void copyDataBaseIfNotExistsFromAssets(Context context, String databaseSource, boolean overwrite) throws IOException {
        String DB_PATH;
        String DB_NAME;
        byte[] buffer;
        int length = 0;

        InputStream mInput = null;
        OutputStream mOutput = null;

        // The target is always named data_base; databaseSource only selects the asset to copy.
        DB_NAME = "data_base";
        File file = context.getDatabasePath(DB_NAME);
        DB_PATH = file.getParent();
        if(file.exists()){
            if(overwrite)
                file.delete();
            else
                return;
        }


        File dir = new File(DB_PATH);
        if(!dir.exists())
            dir.mkdirs();

        try
        {
            //Open your local db as the input stream
            mInput =context.getAssets().open(databaseSource);

            //Open the empty db as the output stream
            mOutput = new FileOutputStream(file);

            //transfer bytes from the inputfile to the outputfile
            buffer = new byte[2048];
            while ((length = mInput.read(buffer))>0)
            {
                mOutput.write(buffer, 0, length);
            }
        }catch(IOException e)
        {
            // Removes the partial copy, so the next call does not find the file and skip copying.
            file.delete();
            throw e;
        }finally
        {
            //Close the streams
            if(mOutput != null)
            {
                mOutput.flush();
                mOutput.close();
            }
            if(mInput != null)
                mInput.close();
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void setBackground(View v, Drawable dr){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            v.setBackground(dr);

        }else{
            v.setBackgroundDrawable(dr);
        }
    }

    /**
     * The value is treated as dp; 10 at density 2 gives 20 pixels.
     */
    public static float dpiToPixels(Context context, int dp){
    	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

}
