/*
 * Reads and writes small text files in two places. The first is an append-only file decr.txt under
 * UtilEs/Backup/ on external storage, handled by ReadFile and saveToFile. The second is the
 * app-private files config.txt and mytextfile.txt, reached through Context. saveToFile adds one
 * line per call, and ReadFile returns everything written so far. The private-file writers
 * overwrite on each write, and their readers read the whole file back. Caught failures are logged
 * or printed rather than thrown.
 */
package cu.lestebang.utiletecsa.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileHelper
{
    static final String TAG = "cu.lestebang.utiletecsa.util.FileHelper";
    /**
     * Built once when the class loads, from the external storage root at that moment; the trailing
     * slash lets fileName be appended directly.
     */
    static final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +  "UtilEs" + File.separator + "Backup/";
    static final String fileName = "decr.txt";


    /**
     * Number of characters ReadBtn pulls per read call.
     */
    static final int READ_BLOCK_SIZE = 100;

    public static String ReadFile(Context context)
    {
        String s = null;
        FileInputStream f;
        BufferedReader br;
        try
        {
            // A missing file lands in the catch, and ReadFile returns null because s still holds
            // its initial value.
            f = new FileInputStream(new File(path + fileName));
            InputStreamReader isr = new InputStreamReader ( f );
            br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            while ((s = br.readLine()) != null)
            {
                // A separator is added after every line, including the last, so lines "a" and "b"
                // read back as "a", separator, "b", separator.
                sb.append(s + System.getProperty ("line.separator"));
            }


            f.close();


            s = sb.toString();
            br.close();

        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG,e.getMessage());
        }
        catch (IOException e)
        {
            Log.d(TAG,e.getMessage());
        }
        return s;
    }

    public static boolean saveToFile(String s)
    {
        FileOutputStream fOut = null;

        try
        {
            File mdir = new File(path);
            // Creates UtilEs and Backup as needed before the file is opened.
            mdir.mkdirs();
            File myFile = new File(path + fileName);
            if (!myFile.exists())
            {
                myFile.createNewFile();
            }

            // Append mode keeps earlier entries, so each successful call adds exactly one line to
            // what ReadFile returns.
            fOut = new FileOutputStream(myFile, true);

            fOut.write((s + System.getProperty("line.separator")).getBytes());
            // The finally block still closes the stream before true reaches the caller.
            return true;
        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG, e.getMessage());
        }
        catch (IOException e)
        {
            Log.d(TAG, e.getMessage());
        }
        finally
        {
            if (fOut != null)
            {
                try
                {
                    fOut.close();
                }
                catch (IOException e)
                {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
        return false;
    }

    private void writeToFile(String data, Context c)
    {
        try {
            // MODE_PRIVATE replaces any previous config.txt contents rather than appending to
            // them.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(c.openFileOutput("config.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    private String readFromFile(Context c) {

        String ret = "";

        try {
            InputStream inputStream = c.openFileInput("config.txt");

            if ( inputStream != null )
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    // Lines are joined without separators, so lines "x" and "y" come back as "xy";
                    // a missing file yields the empty string.
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
                bufferedReader.close();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    public void WriteBtn(Context c,String value)
    {

        // add-write text into file

        try {
            // Overwrites mytextfile.txt in app-private storage, and shows the toast only when the
            // write finishes without an exception.
            FileOutputStream fileout = c.openFileOutput("mytextfile.txt", Context.MODE_PRIVATE);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
            outputWriter.write(value);
            outputWriter.close();

            //display file saved message
            Toast.makeText(c, "File saved successfully!",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ReadBtn(Context c)
    {

        //reading text from file
        try {
            FileInputStream fileIn=c.openFileInput("mytextfile.txt");
            InputStreamReader InputRead= new InputStreamReader(fileIn);

            char[] inputBuffer= new char[READ_BLOCK_SIZE];
            String s="";
            int charRead;

            // read returns -1 at end of stream, which ends the loop; a 250-character file arrives
            // as blocks of 100, 100 and 50.
            while ((charRead=InputRead.read(inputBuffer))>0)
            {
                // char to string conversion
                String readstring=String.copyValueOf(inputBuffer,0,charRead);
                s +=readstring;
            }
            InputRead.close();
            // The whole file content is shown as the toast text.
            Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
