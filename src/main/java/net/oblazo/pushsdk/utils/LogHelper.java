package net.oblazo.pushsdk.utils;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import okhttp3.Response;

/**
 * Class helper to handle problems quickly
 *
 */
public class LogHelper {

    /*******************************************
     * VARIABLES
     ******************************************/
    private Context mContext;
    private String mServiceName;
    private String TAG;
    /**
     * This is the number of milliseconds in one day: 24 * 60 * 60 * 1000 = 86400000.
     */
    public final static long TIME_DAY = 86400000;

    /**
     * Creator of LogHelper class
     * @param logTag TAG appear in Logcat
     * @param serviceName Service name
     */
    public LogHelper(Context context, String logTag, String serviceName) {
        this.mContext = context;
        this.mServiceName = serviceName;
        this.TAG = logTag;
    }

    /**
     * Print in LogCat the message
     * @param message to print
     */
    public void printLogAndFile(String message) {
        // This only writes to Logcat under TAG and never touches a file, so its output is the same
        // as printLog.
        Log.d(TAG, message);
    }

    /**
     * Print in LogCat the message
     * @param message to print
     */
    public void printLog(String message){
        Log.d(TAG, message);
    }

    /**
     * Write in external (sdcard)
     * @param value data to be added to te file
     */
    public void writeData(String value) {
        // The old-file check runs on every write, before the current value is written.
        checkIfDeleteOldFile();
        writeExternalStorage(getFileName(System.currentTimeMillis()), value);
    }

    /**
     * main method to write data in external override and use this function to change where you save your files
     * @param fileName name of file
     * @param data data to be saved on the file
     */
    public void writeExternalStorage(String fileName, String data) {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/oblazo/" + fileName);
            file.getParentFile().mkdirs();
            file.createNewFile();
            // Opened in append mode, so the day's file keeps every entry written to it.
            FileOutputStream fos = new FileOutputStream(file, true);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(data);
            // Closing the writer flushes its buffered characters into fos; without it the appended
            // data may never reach the file.
            writer.close();
            fos.close();
        }catch(Exception e) {
            // Any failure, such as a missing directory or no write access, is logged and
            // swallowed; callers get no signal that nothing was written.
            Log.e("ERRR", "Could not write file", e);
        }
    }

    /**
     * Write data on internal directory
     * @param fileName name of the file
     * @param data data to register
     */
    public void writeInternalStorage(String fileName, String data){
        FileOutputStream fileOutputStream;
        try {
            // MODE_APPEND adds to the end of any existing file in the app's private files
            // directory instead of replacing it.
            fileOutputStream = mContext.openFileOutput(fileName, Context.MODE_APPEND);
            OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
            writer.write(data);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get file's name depending on the timestamp
     * @param time timestamp
     * @return name of file
     */
    public String getFileName(long time){
        // The name holds the date only (dd-MM-yyyy.txt), so every write made on the same calendar
        // day targets the same name.
        return getTimeWithoutHour(time) + ".txt";
    }


    /**
     * Get the File corresponding to the day inserted
     * @param timeFileName time within the day of the file
     * @return File requested
     */
    public File getFile(long timeFileName){
        // The same date-only name that writeData uses (dd-MM-yyyy.txt).
        String fileName = getFileName(timeFileName);
        String path = Environment.getExternalStorageDirectory() + "/oblazo/" + fileName;
        return new File(path);
    }

    /**
     * Checks and deletes the file from three days ago
     */
    public void checkIfDeleteOldFile() {
        //We check if there is a file older than 3 days
        File currentFile = getFile(System.currentTimeMillis() - TIME_DAY * 3);
        // currentFile points at the moment exactly 3 * TIME_DAY = 259200000 ms before now. Only
        // that one name is checked, not every older file.
        try {
            if (currentFile.exists()) {
                // A false result from delete is ignored silently; only a thrown exception is
                // printed below.
                if (currentFile.delete()) {
                    printLogAndFile("Deleted old file");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Print on a log message "Waking up  servicename"
     */
    public void printWakingUpService(){
        printLog(" ");
        printLogAndFile("Waking up " + mServiceName + "....\n\n");
    }

    /**
     * Print on log message "Starting service servicename"
     * @param info additional data to print
     */
    public void printStartService(String info){
        printLog(" ");
        printLogAndFile("******************************************** " + info + " ******************************************************\n");
        printLogAndFile("Starting " + mServiceName + "...\n\n");

    }

    /**
     * Print on log message "STOP  servicename"
     */
    public void printStopService(){
        printLogAndFile("---------------------------------------------------------------------------------------------------------------------\n");
        printLogAndFile("--------------------------------------------- Stop " + mServiceName + " -------------------------------------------------\n");
        printLogAndFile("---------------------------------------------------------------------------------------------------------------------\n\n");
        printLog(" ");
    }

    /**
     * Print on log Launching  service
     */
    public void printLaunchService(){
        printLogAndFile("---------------------------------------------------------------------------------------------------------------------\n");
        printLogAndFile("-------------------------------------------- Launching " + mServiceName + " ---------------------------------------------\n");
        printLogAndFile("---------------------------------------------------------------------------------------------------------------------\n\n");
    }

    /**
     *Print check service message
     * @param service name of service
     */
    public void printCheckServices(String service) {
        printLog(" ");
        printLogAndFile("+++++++++++++++++CHECK SERVICE " + service + "++++++++++++++++++++++\n");
    }

    /**
     * Print on log device data fail
     * @param timeForTry time in ms from now that we will try again
     */
    public void printDeviceDataFail(String timeForTry) {
        printLogAndFile("DEVICE DATA FAIL: " + timeForTry + " ms to try\n\n");
    }

    /**
     * Print on log information for night services
     * @param nightService name of night service that it is going to launch
     * @param timeFromLastCall when we last launched the same service
     */
    public void printLaunchNightServices(String nightService, String timeFromLastCall) {
        printLogAndFile("-----------------------LAUNCH NIGHT SERVICES------------------\n");
        printLogAndFile("Last call " + nightService + " was realized: " + timeFromLastCall + "\n");
    }

    /**
     * Print register service
     * @param nameService
     * @param timestamp
     */
    public void printRegisterService(String nameService, long timestamp){
        printLogAndFile("-----------REGISTER SERVICE OF " + nameService + "-------------\n");
        // Date.toString renders the timestamp in the device's default time zone.
        Date dateSet = new Date(timestamp); //convert to Date because it's milliseconds
        Log.d(TAG, "TS " + nameService + ": " + dateSet.toString());
        printLogAndFile("Launching " + nameService + "...\n\n");
    }

    /**
     * Print update service information
     * @param nameService name of service updated
     * @param timestamp timestamp of start for service
     */
    public void printUpdateService(String nameService, long timestamp){
        printLogAndFile("-----------UPDATE SERVICE OF " + nameService + "-------------\n");
        Date dateSet = new Date(timestamp); //convert to Date because it's milliseconds
        Log.d(TAG, "TS " + nameService + ": " + dateSet.toString());
        printLogAndFile("Launching " + nameService + "...\n\n");
    }

    /**
     * Print 24 hours service information
     * @param nameService name of service updated
     * @param timestamp timestamp of start for service
     */
    public void print24UpdatedService(String nameService, long timestamp){
        printLogAndFile("-----------DIARY UPDATE SERVICE OF " + nameService + "-------------\n");
        Date dateSet = new Date(timestamp); //convert to Date because it's milliseconds
        Log.d(TAG, "TS " + nameService + ": " + dateSet.toString());
        printLogAndFile("Launching " + nameService + "...\n\n");
    }

    /**
     * Print in log message where we do not need to update
     * @param service service we would be updating
     * @param lastCallTS last timestamp when we update the service
     */
    public void printNoUpdateService(String service, long lastCallTS) {
        printLogAndFile("Last call to " + service + " is " + getTime(lastCallTS) + "\n");
        printLogAndFile("Not necessary to launch the " + service + " call\n\n");
    }

    /**
     * Print in log message where we do not need to update because night services have been updated
     * @param service service name
     * @param lastCallTS timestamps when we selected the data
     */
    public void printNoUpadteServiceUpdatedInNight(String service, long lastCallTS) {
        printLogAndFile(service + " were updated by NightServices at " + getTime(lastCallTS) + "\n");
        printLogAndFile("Not necessary to launch the " + service + " call\n\n");
    }

    /**
     * Print that the call is not selected
     * @param nameService name of service
     */
    public void printCallNotSelected(String nameService) {
        printLogAndFile("This call is not selected to make the Update of " + nameService + "\n\n");
        printLog(" ");
    }

    /**
     * Print request service with http method GET to log
     * @typeResponse info to print
     * @url url of webservice
     * @paramsBundle parameters sended
     */
    public void printRequestGET(String typeResponse, String url, String paramsBundle) {
        printLog(" ");
        // A query string like "a=1&b=2" is shown as "{a=1,", then a new line with " b=2}". A null
        // paramsBundle throws NullPointerException.
        printLogAndFile("=================== REQUEST GET " + typeResponse + " -> URL: " + url + " ===================\n" +
                "\t{"+ paramsBundle.replace("&", ",\n\t ") + "}\n");
        printLogAndFile("======================================================================================================================\n\n");
        printLog(" ");
    }

    /**
     * Print request service with http method POST to log
     * @typeResponse info to print
     * @url url of webservice
     * @data data sended
     */
    public void printRequestPOST(String typeResponse, String url, String data) {
        printLog(" ");
        // Every comma starts a new indented line, including commas inside values.
        printLogAndFile("=================== REQUEST POST " + typeResponse + "-> URL: " + url + " ===================\n" +
                "\t"+ data.replace(",", "\n\t ") + "\n");
        printLogAndFile("======================================================================================================================\n\n");
        printLog(" ");
    }

    /**
     * Print response service to log
     * @typeResponse info to print
     * @response response from the service
     */
    public void printResponse(String typeResponse, Response response){
        printLog(" ");
        try {
            // body().string() reads the whole response body and consumes it, so the caller cannot
            // read the same body again after this call. If that read fails, the body line is
            // skipped but the closing divider is still printed.
            printLogAndFile("=================== RESPONSE " + typeResponse + "===================\n" +
                    "\t{ "+ response.body().string().replace(",", "\n\t ") + "}\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        printLogAndFile("======================================================================================================================\n\n");
        printLog(" ");
    }

    /**
     * Print response service to log
     * @typeReq info to print
     * @typeResp info to print
     * @bodylog log from the call
     */
    public void printResponse(String typeReq, String typeResp, String bodylog){
        printLog(" ");
        printLogAndFile("=================== RESPONSE " + typeReq+ " " + typeResp + " ===================\n" +
                "\t{"+ bodylog + "}\n");
        printLogAndFile("==================================================================\n\n");
        printLog(" ");
    }

    /**
     * Change the time lapse and transform it to better format
     * @param time time to format
     * @return formatted String
     */
    public String getTime(long time){
        Date dateSet = new Date(time);
        // Android's DateFormat reads kk as HH, so midnight shows as 00. The date is formatted in
        // the device's default time zone.
        CharSequence s = DateFormat.format("dd/MM/yyyy  kk:mm:ss", dateSet); //convert date format
        return s.toString();
    }

    /**
     * Transform time in millis to date format
     * @param time time in millis
     * @return formatted String in format kk:mm:ss
     */
    public String getTimeWithoutDate(long time){
        Date dateSet = new Date(time);
        CharSequence s = DateFormat.format("kk:mm:ss", dateSet); //convert date format
        return s.toString();
    }

    /**
     * * Transform time in millis to date format
     * @param time time in millis
     * @return formatted String in format dd-MM-yyyy
     */
    public String getTimeWithoutHour(long time){
        Date dateSet = new Date(time);
        CharSequence s = DateFormat.format("dd-MM-yyyy", dateSet); //convert date format
        return s.toString();
    }

    public void printCurrentHour(String currentTime){
        Log.d(TAG, "Current Hour: " + currentTime);
        Log.d(TAG, " ");
    }

    /**
     * "Print Current hour"
     * @param currentHour
     */
    public void printHourWithoutDate(long currentHour){
        printLogAndFile("CURRENT HOUR: " + getTimeWithoutDate(currentHour) + "\n");
        printLog(" ");
    }

}
