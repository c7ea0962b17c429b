import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

//settings - configuration storage
public final class Settings
{
	private static int scene  = 0;
	private static int level = 5;//default
	
	public static int selectedRow = 0;
	
	public static int[] savedRows;
	
	public static boolean	ready  = false;
	
	private static String	storeName = null;
	private static ByteArrayOutputStream buffer = null;
	private static DataOutputStream 	writer = null;
	private static DataInputStream   	reader = null;

	private static int[] 	slots = new int[12];
	private static int[] 	counts = new int[11];
	private static String[] labels = new String[1];
	
	//slots management
	public static final void setSlot(int slot, int value)
	{
		// Valid slots are 0 to 11; any other index throws.
		slots[slot] = value;
	}
	
	public static final int getSlot(int slot)
	{
		return slots[slot];
	}
	
	public static final void setCount(int slot, int count)
	{
		// Valid slots are 0 to 10.
		counts[slot] = count;
	}
	
	public static final int getCount(int slot)
	{
		return counts[slot];
	}
	
	public static final void setLabel(int slot, String label)
	{
		// Only slot 0 exists.
		labels[slot] = label;
	}
	
	public static final String getLabel(int slot)
	{
		return labels[slot];
	}
	
	public static final void setScene(int value)
	{
		scene = value;
	}
	
	public static final int getScene()
	{
		return scene;
	}
	
	public static final void setLevel(int value)
	{
		level = value;
	}
	
	public static final int getLevel()
	{
		return level;
	}
	
	//reads the first record of the store; null if it cannot be read
	public static final DataInputStream openReader(String store)
	{
		try
		{	
			//try to open store
			final RecordStore rs = RecordStore.openRecordStore(store, false);
			
			try
			{
				//create binary buffer
				reader = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			}
			finally
			{
				//close store, also when the record cannot be read
				rs.closeRecordStore();
			}
		}
			
		catch (Exception e)//exception occured
		{
			reader = null;
		}			
			
		// Kept in a static so closeStreams can close it later.
		return reader;
	}
	
	//starts buffering data to be saved into the given store on closeStreams()
	public static final DataOutputStream beginWrite(final String store)
	{
		// Nothing reaches the store until closeStreams is called.
		try
		{
			//set out storage name
			storeName = store;
	
			//allocate memory
			buffer = new ByteArrayOutputStream();
			
			writer = new DataOutputStream(buffer);
		}
		
		catch (Exception e){}
		
		return writer;
	}
	
	//saves pending written data and closes open streams
	public static final void closeStreams()
	{
		try
		{
			// A buffer left by beginWrite is saved before the streams close, and saveRecord nulls
			// it, so a second closeStreams call stores nothing again.
			if (buffer != null)
			{
				//put on store
				saveRecord();
			}
			
			//close writer
			if (writer != null)
			{
				writer.close();
				writer = null;
			}
			
			//close reader
			if (reader != null)
			{
				reader.close();
				reader = null;
			}
		} catch (Exception e){}
	}

	//writes the buffered bytes as the first record of the store
	private static void saveRecord()
	{
		try
		{
			//make byte array
			final byte[] bytes = buffer.toByteArray();

			//free memory
			buffer.close();
			// Dropped before the store is opened, so if saving fails the buffered data is lost
			// without notice.
			buffer = null;
			
			//open record store
			final RecordStore rs = RecordStore.openRecordStore(storeName, true);
			
			try
			{
				//put record
				if (rs.getNumRecords() > 0) rs.setRecord(1, bytes, 0, bytes.length);
				else//first time
					rs.addRecord(bytes, 0, bytes.length);
			}
			finally
			{
				//close store, also when the record cannot be written
				rs.closeRecordStore();
			}
		}
		
		catch (Exception e){}
	}
}
