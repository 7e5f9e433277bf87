package pl.tallatix.mwd.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.AndroidException;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import pl.tallatix.mwd.R;
import pl.tallatix.mwd.util.StorageUtil;
import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

/**
 * Row of action_step_table. action_id links a step to its Action, and date_start/date_stop bound
 * its validity as in ActionStepTable.getAllValidData.
 */
public class ActionStep extends MWDSelfRefreshRow {
	
	private static final String	TAG = "ActionStep";
	
	public static final RowData		UDID = new RowData					("uid", true);
	public static final RowData		PID = new RowData					("pid");
	public static final RowData		TSTAMP = new RowData				("tstamp");
	public static final RowData		CRDATE = new RowData				("crdate");
	public static final RowData		CRUSER_ID = new RowData				("cruser_id");
	public static final RowData		DELETED = new RowData				("deleted");
	public static final RowData		PUBLISH = new RowData				("publish");
	public static final RowData		ACTION_ID = new RowData				("action_id");
	public static final RowData		TITLE = new RowData					("title");
	public static final RowData 	DESCRIPTION = new RowData			("description");
	public static final RowData		DATE_START = new RowData			("date_start");
	public static final RowData		DATE_STOP = new RowData				("date_stop");
	public static final RowData		AUDIO_FILE = new RowData			("audio_file");
	public static final RowData		SORT = new RowData					("sort");
	public static final RowData		DURATION = new RowData				("duration", DatabaseColumn.COLUMN_TYPE_INTEGER);
	
	public static final RowData		DATE_START_NT = new RowData			("date_start_nt");
	public static final RowData		SHARE_URL = new RowData				("share_url");
	
	/**
	 * Default construktor
	 */
	public ActionStep() {
		super();
	}
	
	/**
	 * zwraca UrlApi
	 * @return
	 */
	@Override
	public String getApiRowUrl(Context context, int id) {
		// The same address is returned whatever id is passed.
		return context.getResources().getString(R.string.action_step_url);
	}
	
	/**
	 * pobierz listę kolumn dla tabeli
	 * @return tablica RowData z wszystkimi wartościami kolumn 
	 */
	@Override
	public RowData[] getColumnList() {
		return new RowData[] {UDID, PID, TSTAMP, CRDATE, CRUSER_ID, DELETED, PUBLISH, 
							  ACTION_ID, TITLE, DESCRIPTION, DATE_START, DATE_STOP, AUDIO_FILE, 
							  SORT, DURATION, DATE_START_NT, SHARE_URL};
	}
	
	/**
	 * zwróć instancję obiektu tabeli, do której należy ten wiersz
	 * @return DatabaseTable dla tego wiersza
	 */
	@Override
	public DatabaseTable getTable() {
		return ActionStepTable.getInstance();
	}
	

	//	Pobieranie plików
	
	/**
	 * sprawdza czy ten wiersz ma swój plik w katalogu file tego wiersza
	 * @return true w przypadku znalezienia pliku false w przypadku negatywnym
	 */
	public boolean fileDownloaded(Context c) {
		// Requires a non-null AUDIO_FILE value, since getAudioFile calls toString on it.
		@SuppressWarnings("deprecation")
		File	root = this.getAudioFile(c);
		
		return (root.exists() ? true : false);
	}
	
	/**
	 * pobierz instancję File odpowiadającą plikowi załączonemu do tego rekordu
	 * @return File obiekt pliku lub wskazujący na to gdzie ma ten plik zostać zapisany
	 */
	@SuppressWarnings("deprecation")
	public File getAudioFile(Context c) {
		return StorageUtil.getFileForFileName(c, 
											  this.getValue(ActionStep.AUDIO_FILE).toString());
	}
	
	/**
	 * usuwa plik z karty, jeśli plik nie istnieje, nic nie robi
	 */
	@SuppressWarnings("deprecation")
	public void deleteFile(Context c) {
		if (this.fileDownloaded(c)) {
			this.getAudioFile(c).delete();
		}
	}
	
	/**
	 * Returns the duration reported by MediaPlayer, in milliseconds, and stores it so later calls
	 * skip the media lookup.
	 */
	public int         getAudioFileDuration(Context c)
		throws             IllegalStateException, IOException, AndroidException
	{
        // A stored positive duration is returned without touching the file or the network. Null or
        // zero falls through to measuring.
        if (getValue(ActionStep.DURATION)!=null && ((Integer)getValue(ActionStep.DURATION)).intValue()>0)
            return ((Integer)getValue(ActionStep.DURATION)).intValue();
        
		// Preparing a player, possibly on a remote URL, blocks. The call is therefore refused on
		// the main thread before any work.
		if (Looper.getMainLooper().equals(Looper.myLooper()))
		{
			throw(new AndroidException(new Exception("Long task in UI thread")));
		}
		
        String  audioFile       = getValue(ActionStep.AUDIO_FILE).toString();
        String  audioFileURL    = c.getResources().getString(R.string.actions_files_url) + audioFile;
        
		File    localFile       = StorageUtil.getFileForFileName(c, audioFile);
        
        MediaPlayer mp          = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
        try
        {
            // A local copy is preferred. Otherwise the file is read from actions_files_url plus
            // the file name.
            if(localFile.exists())
                mp.setDataSource(StorageUtil.getFileForFileName(c,
                        audioFile).getPath());
            else
                mp.setDataSource(audioFileURL);
        }
        catch(Exception e)
        {
            // An error from setDataSource is logged and passed on, with the player released.
            Log.e(TAG, e.toString());
            mp.release();
            throw e;
        }
        int duration;
        try
        {
            mp.prepare();
            duration = mp.getDuration();
        }
        finally
        {
            // Released before the value is stored, also when prepare() fails, so the player is
            // not held during save().
            mp.release(); // stop mediplayer
        }
        
        setValue(ActionStep.DURATION, duration);
        save();

        return duration;
	}
	
	public String getTitle(){
		return this.getValueString(ActionStep.TITLE);
	}
	
	public String getShareUrl(){
		return this.getValueString(ActionStep.SHARE_URL);
	}
	
	

	
}
