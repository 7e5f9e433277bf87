/*
 * Static helpers that take a photo with the camera or pick one from the gallery, then turn the
 * result into a scaled, upright bitmap. A caller makes a target Uri with createUriForFile and
 * starts getPhotoFromCamera or getPhotoFromGallery. It then passes that same Uri and the
 * onActivityResult values to checkActivityResult to get a File. That File goes to
 * getScalledBitmapFromFile or getSquareBitmapFromFile, which downsample while decoding and apply
 * the EXIF rotation. No state is kept between calls, so the caller must hold the Uri across the
 * activity round trip.
 */
package pl.renvivo.extended_library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FotoPickerFunctionality
{
	/**
	 * Request codes passed to startActivityForResult and matched again in checkActivityResult and
	 * checkIfResultForClass.
	 */
	public static final int PICK_FROM_CAMERA = 1001;
	public static final int PICK_FROM_RESOURCE = 1002;
	
    /**
     * A null file gives a null Uri, which getPhotoFromCamera treats as "no output target".
     */
    public static Uri getUriFormFile(File file){
    	if(file==null)
    		return null;
    	return Uri.fromFile(file);
    }
	
	/**
	 * Builds only a path in the public Pictures directory; nothing is created on disk here.
	 */
	public static File cretateFileForFoto(Context context){
        return new File(Environment.getExternalStoragePublicDirectory(
       		 Environment.DIRECTORY_PICTURES), FotoPickerFunctionality.createFotoName());
	}
	
	public static Uri createUriForFile(Context context){
		return getUriFormFile(cretateFileForFoto(context));
	}
	
    /**
     * Names come from the current time to the second, so two photos taken within the same second
     * get the same name.
     */
    protected static String createFotoName()
    {
        SimpleDateFormat sdf = null;
        sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = sdf.format(new Date());
        return date + ".jpg";
    }
    
    public static Bitmap getBitmapthumbnail(Intent data)
    {
        Bitmap bmp = null;
        // The camera puts a small thumbnail under "data" when it is not given an output Uri;
        // otherwise this returns null.
        Bundle extras = data.getExtras();
	    	if (extras != null && extras.containsKey("data")) {
	    		bmp = (Bitmap) extras.get("data");
	    	}
    	return bmp;
    }  
    
    public static void getPhotoFromCamera(Uri output, Activity activity){
    	Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    	// With EXTRA_OUTPUT the camera writes the full image to that Uri; without it only a
    	// thumbnail comes back in the intent.
    	if(output!=null)
    		cameraIntent.putExtra( android.provider.MediaStore.EXTRA_OUTPUT, output);
    	cameraIntent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
    	activity.startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
    }
    
    public static void getPhotoFromGallery(Activity activity){
   	 try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The chooser's result arrives under PICK_FROM_RESOURCE; any exception while starting
            // it is shown to the user as a toast.
            activity.startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_FROM_RESOURCE);
        }
        catch (Exception e)
        {
            Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    
    /**
     * For camera results a URI in the returned intent wins over the one handed to the camera, which
     * is used when the camera returns no intent. Any exception is swallowed and the method returns
     * null, as it does for other request codes.
     */
    public static File checkActivityResult(Uri imagFile,int requestCode, Intent data, Activity activity){
        File fotoFile = null;
        if(requestCode == PICK_FROM_CAMERA){
        	try {
            	if(data!=null && data.getData()!=null){
            	// getPathFromUri may return null, and new File(null) then throws a
            	// NullPointerException, which the catch below turns into a null result.
            	fotoFile = new File( getPathFromUri(data.getData(), activity));
            	}else if(imagFile!=null){
            		fotoFile = new File(imagFile.getPath());
            	}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }else if(requestCode == PICK_FROM_RESOURCE){
        	try{
	        	// A null data intent throws here and also ends in a null result.
	        	fotoFile = new File( getPathFromUri(data.getData(), activity));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        return fotoFile;
    }
    
    public static String getPathFromUri(Uri uri, Activity activity){
       String[] filePathColumn = { MediaStore.Images.Media.DATA };
       Cursor cursor = activity.getContentResolver().query(
                        uri, filePathColumn, null, null, null);
       if (cursor != null){
    	   try {
    		   int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    		   cursor.moveToFirst();
    		   // The cursor is closed in the finally block even though the value is returned from
    		   // inside the try.
    		   return cursor.getString(columnIndex);
    	   } finally {
    		   cursor.close();
    	   }
       }
       return null;
    }
    
    @SuppressLint("NewApi")
	public static Bitmap rotateBitmapIfNeeded(Bitmap bmp, String path){ 
    	try {
    		ExifInterface  exif = new ExifInterface(path);
    		String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
    		// A missing or empty orientation tag leaves the bitmap as is.
    		if(orientString == null || orientString.equals("")){
    			return bmp;
    		}
    		int orientation = Integer.parseInt(orientString);
    		// EXIF orientation 3 means a 180° rotation, 6 means 90° and 8 means 270°; 5 and 7 are
    		// mirrored first, then turned by 270° and 90°. 1, 2 and 4 are returned unchanged.
    		if(orientation<5 && orientation!=3){
    			return bmp;
    		}
    		Matrix matrix = new Matrix();
    		// The mirror is applied before the rotation because each post call appends to the
    		// matrix.
    		if(orientation==5 || orientation==7)
    			matrix.postScale(-1, 1);
    		if(orientation==3)
    			matrix.postRotate(180);
    		else if(orientation==8 || orientation==5)
    			matrix.postRotate(270);
    		else
    			matrix.postRotate(90);
    		// This builds a new bitmap with filtering; the input bitmap is left unchanged.
    		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	} catch (IOException e) {
			e.printStackTrace();
		}
    	return bmp;
    }

   public static Bitmap getScalledBitmapFromFile(File fotoFile, int bitmapsize){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the dimensions into options and returns no bitmap.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(fotoFile.getAbsolutePath(), options);
        int bWidth = options.outWidth;
        int bHeight = options.outHeight;
        int ratio = 1;
        // The ratio is the longer side divided by the target, with integer division: 3000x2000 and
        // size 500 give 6, and 900x600 gives 1. The decoder may round inSampleSize down to a power
        // of two.
        if(bWidth>=bitmapsize || bHeight>=bitmapsize){
            if(bWidth>bHeight)
                ratio = bWidth/bitmapsize;
            else
                ratio = bHeight/bitmapsize;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = ratio;
        bmp = BitmapFactory.decodeFile(fotoFile.getAbsolutePath(), options);
        // Rotation is applied after downsampling, so the matrix works on the smaller bitmap.
        bmp = rotateBitmapIfNeeded(bmp, fotoFile.getAbsolutePath());
        return bmp;
    }

    public static Bitmap getSquareBitmapFromFile(File fotoFile, int bitmapsize){
        Bitmap bmp = getScalledBitmapFromFile(fotoFile, bitmapsize);
        // Centre crop to a square on the shorter side: for 600x400 the crop starts at x = 300 -
        // 200 = 100 and is 400x400.
        if(bmp.getWidth()>=bmp.getHeight()){
            bmp = Bitmap.createBitmap(
                    bmp,
                    bmp.getWidth()/2-bmp.getHeight()/2,
                    0,
                    bmp.getHeight(),
                    bmp.getHeight()
            );
        }else{
            bmp = Bitmap.createBitmap(
                    bmp,
                    0,
                    bmp.getHeight()/2-bmp.getWidth()/2,
                    bmp.getWidth(),
                    bmp.getWidth()
            );
        }
        return bmp;
    }
    
    /**
     * Lets an onActivityResult handler send only these two codes to checkActivityResult.
     */
    public static boolean checkIfResultForClass(int requestCode){
    	if(requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_RESOURCE)
    		return true;
    	else
    		return false;
    }

}
