/*
 * Rotates, on a background thread, every frame whose path is stored under "filepath" in a JSON
 * array, rewriting each as a JPEG, and reports progress and then success or failure to a listener.
 * doInBackground goes frame by frame and keeps going after a failure, so one bad frame marks the
 * run failed without stopping the rest. Progress goes through direct onProgressUpdate calls rather
 * than publishProgress, so step callbacks made inside doInBackground run on the worker thread.
 * rotate is a static helper that recycles its input.
 */
package ui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.ui.LapseIt.LapseItApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;

/**
 * RotateImageUtils will rotate all the images in the array
 *
 */
public class RotateImageUtils extends AsyncTask<Void, Integer, Boolean>
{
    /**
     * rotateImagesStep gets frames done and the total; exactly one of success or failure follows,
     * from onPostExecute on the UI thread.
     */
    public interface RotateImageListener
    {
        public void rotateImagesStep(int currentStep, int totalSteps);
        
        public void rotateImagesSuccess();
        
        public void rotateImagesFailed();
    }
    
    private RotateImageListener mCallback;
    /**
     * Its length is read on each loop pass and each progress report, so the total reflects the
     * array's current size.
     */
    private JSONArray mFramesList;
    
    public RotateImageUtils(JSONArray framesList, RotateImageListener callback)
    {
        mFramesList = framesList;
        mCallback = callback;
    }
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Reports step 0 before any work, e.g. 0 of 5.
        onProgressUpdate(0);
    }
    
    
    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean completeWithoutErrors = true;
        BitmapFactory.Options decodeOptions = ImageUtils.getDecodeImageOptions();
        
        for (int i = 0; i < mFramesList.length(); i++)
        {
            try
            {
                // An entry that is not an object or lacks "filepath" throws JSONException, caught
                // below as a failed frame.
                String frameFilepath = mFramesList.getJSONObject(i).getString("filepath");
                
                File originalFile = new File(frameFilepath);
                if (originalFile.exists())
                {
                    // This rotates 90 degrees clockwise and replaces the file, so running it
                    // twice gives 180. An undecodable file yields null and counts as a failure.
                    Bitmap rotatedBitmap = rotate(BitmapFactory.decodeFile(originalFile.getCanonicalPath(), decodeOptions), 90);
                    if (rotatedBitmap != null)
                    {
                        // Written beside the frame first, which is replaced only once the whole
                        // rotated frame is written; a failed write keeps the frame and counts as a
                        // failure.
                        File rotatedFile = new File(frameFilepath + ".rotated");
                        FileOutputStream out = new FileOutputStream(rotatedFile);
                        // Always JPEG at quality 100, whatever the original format; false means
                        // the encode failed.
                        boolean written = rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        rotatedBitmap.recycle();
                        // Recycling each frame and hinting GC keeps only about one full-size
                        // bitmap pair alive per pass.
                        System.gc();
                        // When the write failed, the rename is never attempted and the partial
                        // file is removed.
                        if (!written || !rotatedFile.renameTo(originalFile))
                        {
                            rotatedFile.delete();
                            completeWithoutErrors = false;
                        }
                    }
                    else
                        completeWithoutErrors = false;
                }
                else
                    completeWithoutErrors = false;
            }
            catch (Exception e)
            {
                LapseItApplication.crashlyticsLogException(e);
                e.printStackTrace();
                completeWithoutErrors = false;
            }
            catch (Error e)
            {
                LapseItApplication.crashlyticsLogException(e);
                e.printStackTrace();
                completeWithoutErrors = false;
            }
            
            // Steps run 1 to length; with 3 frames the listener sees 0, 1, 2, 3.
            onProgressUpdate(i + 1);
        }
        
        return completeWithoutErrors;
    }
    
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // Only the first value is used.
        int step = values[0];
        
        if (mCallback != null)
            mCallback.rotateImagesStep(step, mFramesList.length());
        
        super.onProgressUpdate(values);
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        
        // doInBackground never returns null, so the unboxing here cannot throw.
        if (result)
        {
            if (mCallback != null)
                mCallback.rotateImagesSuccess();
        }
        else if (mCallback != null)
            mCallback.rotateImagesFailed();

        Log.v("trace", "Rotate result " + result);
    }
    
    public static Bitmap rotate(Bitmap b, int degrees)
    {
        // A null bitmap or 0 degrees returns the input untouched.
        if (degrees != 0 && b != null)
        {
            Matrix m = new Matrix();
            // Rotating about the centre and letting createBitmap fit the bounds swaps width and
            // height for 90 degrees, e.g. 4000x3000 becomes 3000x4000.
            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            try
            {
                Bitmap b2 = Bitmap.createBitmap(
                        b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                // createBitmap may return the same instance; recycling it then would destroy the
                // result. Otherwise the input is recycled and must not be used by the caller.
                if (b != b2)
                {
                    b.recycle();
                    b = b2;
                }
            }
            catch (OutOfMemoryError ex)
            {
                // Out of memory is passed on to the caller.
                throw ex;
            }
        }
        return b;
    }
    
}
