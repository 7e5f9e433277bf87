/*
 * A row of mwd_table holding one dated audio item: its text, up to four sets of credit fields, a
 * favourite flag and a cached duration. It finds its audio file through StorageUtil by the
 * audio_file value and can delete it. It measures the duration with a MediaPlayer only when no
 * positive value is stored, then saves the result so later calls read it back. playerState and
 * playerProgress are plain fields outside the column list.
 */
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
import pl.tallatix.mwd.media.PlayerState;
import pl.tallatix.mwd.util.StorageUtil;
import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class MWDData extends MWDSelfRefreshRow{
	private static final String	TAG = "MWDData";
	
	public static final RowData		UDID = new RowData					("uid", true);
	public static final RowData		PID = new RowData					("pid");
	public static final RowData		TSTAMP = new RowData				("tstamp");
	public static final RowData		CRDATE = new RowData				("crdate");
	public static final RowData		CRUSER_ID = new RowData				("cruser_id");
	public static final RowData		DELETED = new RowData				("deleted");
	public static final RowData		PUBLISH = new RowData				("publish");
	public static final RowData		TITLE = new RowData					("title");
	public static final RowData		DESCRIPTION = new RowData			("description");
	public static final RowData		SIGLA = new RowData					("sigla");
	public static final RowData		PERIOD_OF_LITURGICAL = new RowData	("period_of_liturgical");
	public static final RowData		DATE_START = new RowData			("date_start");
	public static final RowData		DATE_START_NT = new RowData			("date_start_nt");
	public static final RowData		AUDIO_FILE = new RowData			("audio_file");
	
	public static final RowData		AUDIO_FILE_TEXT = new RowData		("audio_file_text");
	
	public static final RowData		AUDIO_AUTOR_1 = new RowData			("audio_autor_1");
	public static final RowData		AUDIO_TITLE_1 = new RowData			("audio_title_1");
	public static final RowData		AUDIO_PERFORMER_1 = new RowData		("audio_performer_1");
	public static final RowData		AUDIO_SHOP_LINK_1 = new RowData		("audio_shop_link_1");
	
	public static final RowData		AUDIO_AUTOR_2 = new RowData			("audio_autor_2");
	public static final RowData		AUDIO_TITLE_2 = new RowData			("audio_title_2");
	public static final RowData		AUDIO_PERFORMER_2 = new RowData		("audio_performer_2");
	public static final RowData		AUDIO_SHOP_LINK_2 = new RowData		("audio_shop_link_2");
	
	public static final RowData		AUDIO_AUTOR_3 = new RowData			("audio_autor_3");
	public static final RowData		AUDIO_TITLE_3 = new RowData			("audio_title_3");
	public static final RowData		AUDIO_PERFORMER_3 = new RowData		("audio_performer_3");
	public static final RowData		AUDIO_SHOP_LINK_3 = new RowData		("audio_shop_link_3");
	
	public static final RowData		AUDIO_AUTOR_4 = new RowData			("audio_autor_4");
	public static final RowData		AUDIO_TITLE_4 = new RowData			("audio_title_4");
	public static final RowData		AUDIO_PERFORMER_4 = new RowData		("audio_performer_4");
	public static final RowData		AUDIO_SHOP_LINK_4 = new RowData		("audio_shop_link_4");
	
	public static final RowData		FAVORITES = new RowData				("favorites");
	public static final RowData     DURATION = new RowData              ("duration", DatabaseColumn.COLUMN_TYPE_INTEGER);

    /**
     * These fields are not in getColumnList, so they hold playback state only on this object. Each
     * row starts STOPPED with progress 0.
     */
    private PlayerState playerState = PlayerState.STOPPED;
    private int         playerProgress = 0;
	
	/**
	 * Default construktor
	 */
	public MWDData() {
		super();
	}
	/**
	 * pobierz listę kolumn dla tabeli
	 * @return tablica RowData z wszystkimi wartościami kolumn 
	 */
	@Override
	public RowData[] getColumnList() {
		// Each of the 33 declared columns appears once. AUDIO_FILE_TEXT sits among the first
		// credit set here, not in its declared position.
		return new RowData[] {UDID, PID, TSTAMP, CRDATE, CRUSER_ID, 
							  DELETED, PUBLISH, TITLE, DESCRIPTION, SIGLA, PERIOD_OF_LITURGICAL,
							  DATE_START, DATE_START_NT, AUDIO_FILE, AUDIO_AUTOR_1, AUDIO_TITLE_1,
							  AUDIO_FILE_TEXT, AUDIO_PERFORMER_1, AUDIO_SHOP_LINK_1,
							  AUDIO_AUTOR_2, AUDIO_TITLE_2, AUDIO_PERFORMER_2, AUDIO_SHOP_LINK_2,
							  AUDIO_AUTOR_3, AUDIO_TITLE_3, AUDIO_PERFORMER_3, AUDIO_SHOP_LINK_3,
							  AUDIO_AUTOR_4, AUDIO_TITLE_4, AUDIO_PERFORMER_4, AUDIO_SHOP_LINK_4,
							  FAVORITES, DURATION};
	}
	
	/**
	 * zwróć instancję obiektu tabeli, do której należy ten wiersz
	 * @return DatabaseTable dla tego wiersza
	 */
	@Override
	public DatabaseTable getTable() {
		return MWDDataTable.getInstance();
	}
	
	/**
	 * A missing favorites value counts as not favourite. Otherwise only a value whose string form
	 * equals "1" counts as a favourite.
	 */
	public boolean isFavourite() {
		if (this.getValue(MWDData.FAVORITES) == null) {
			return false;
		}
		
		return this.getValueString(MWDData.FAVORITES).equals("1");
	}

	//	Pobieranie plików
	
	/**
	 * sprawdza czy ten wiersz ma swój plik w katalogu file tego wiersza
	 * @return true w przypadku znalezienia pliku false w przypadku negatywnym
	 */
	public boolean fileDownloaded(Context c) {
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
		// audio_file must be set, because toString on a null value throws a NullPointerException.
		// fileDownloaded and deleteFile both go through this path.
		return StorageUtil.getFileForFileName(c, 
											  this.getValue(MWDData.AUDIO_FILE).toString());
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
	
	public String getDateString() {
		return this.getValueString(MWDData.DATE_START_NT);
	}
	
	/**
	 * True only for a stored Integer above 0. Null, 0 or a negative value means the duration still
	 * has to be measured. The cast relies on the column being integer-typed.
	 */
	public boolean checkIfFileGotFileDuration() {
		return ! (this.getValue(MWDData.DURATION) == null || 
				  ((Integer) this.getValue(MWDData.DURATION)).intValue() <= 0);
	}
	
	public int         getAudioFileDuration(Context c)
		throws             IllegalStateException, IOException, AndroidException
	{
        // The stored duration is returned without touching the file or the network.
        if (this.checkIfFileGotFileDuration())
            return ((Integer)getValue(MWDData.DURATION)).intValue();
        
		// Measuring may open a remote stream and prepare it synchronously. A call from the main
		// thread is therefore refused with an AndroidException before any player is created.
		if (Looper.getMainLooper().equals(Looper.myLooper()))
		{
			throw(new AndroidException(new Exception("Long task in UI thread")));
		}
		
        String  audioFile       = getValue(MWDData.AUDIO_FILE).toString();
        // The remote address is the media_url resource followed by the file name, so "a.mp3" gives
        // media_url + "a.mp3". It is used only when no local copy exists.
        String  audioFileURL    = c.getResources().getString(R.string.media_url) + audioFile;
        
		File    localFile       = StorageUtil.getFileForFileName(c, audioFile);
        
        MediaPlayer mp          = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
        try
        {
            // A downloaded copy is read in place of streaming from the network.
            if(localFile.exists())
                mp.setDataSource(localFile.getAbsolutePath());
            else
                mp.setDataSource(audioFileURL);
        }
        catch(Exception e)
        {
            // A failed setDataSource is logged and passed on, with the player released.
            Log.e(TAG, e.toString());
            mp.release();
            throw e;
        }
        int duration;
        try
        {
            mp.prepare();
            // MediaPlayer reports the duration in milliseconds.
            duration = mp.getDuration();
        }
        finally
        {
            // Released before save(), also when prepare() fails, so the player is not held while
            // the row is written.
            mp.release(); // stop mediplayer
        }
        
        // Saving makes the next call take the stored-value path. A result of 0 or below fails
        // checkIfFileGotFileDuration, so such a value is measured again next time.
        setValue(MWDData.DURATION, duration);
        save();
        
        return duration;
	}

    public PlayerState getPlayerState()
    {
        return playerState;
    }

    public void setPlayerState(PlayerState mPlayerState) {
        this.playerState = mPlayerState;
    }

    public int getPlayerProgress() {
        return playerProgress;
    }

    public void setPlayerProgress(int playerProgress) {
        this.playerProgress = playerProgress;
    }

    public int getPlayerDuration() {
        // Gives 0 when no duration is stored, and otherwise the stored value. Unlike
        // getAudioFileDuration, it never measures.
        return (Integer) (this.getValue(MWDData.DURATION) ==null?0:this.getValue(MWDData.DURATION));
    }
    

    @Override
    public String getApiRowUrl(Context context, int id) {
        // Rows of this type have no per-row address, so null is returned.
        return null;
    }
}
