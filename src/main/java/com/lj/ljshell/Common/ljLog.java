/*
 * Static logger that sends each message to Android logcat, tagged with the calling file, method
 * and line, and can copy logcat to a file. Messages below the current level are dropped, and the
 * tag comes from a stack walk that skips the ljLog frames. File copying starts a worker thread
 * that runs "logcat -v time" and appends its raw output to tmp/log/log.log under external storage,
 * so the file gets whatever logcat prints, not only this class's messages. enableLogToFile starts
 * and stops that worker under a lock, and shares the volatile exit flag and logcat process with
 * it.
 */
package com.lj.ljshell.Common;

import android.os.Environment;
import android.util.Log;

import com.lj.ljshell.ljshell;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

public class ljLog {
    /**
     * Levels are compared as numbers in Log: with the level set to 1, info (0) is dropped while
     * warning, error and debug (1, 2, 3) pass.
     */
    private static final int LEVEL_INFO=0;
    private static final int LEVEL_WARNING=1;
    private static final int LEVEL_ERROR=2;
    private static final int LEVEL_DEBUG=3;
    /**
     * Runs on its own thread and owns the log file handle, which only this worker opens, writes
     * and closes.
     */
    static class logFileThread implements Runnable{
        private int mLastLogIndex=0;
        private RandomAccessFile mLogFile=null;
        @Override
        public void run() {
            InputStream is = null;
            try{
                // The process goes into the shared static so enableLogToFile can end it from
                // another thread.
                sLogProcess = Runtime.getRuntime().exec("logcat -v time");
                is = sLogProcess.getInputStream();
                byte[] data = new byte[1024];
                int len = 0;
                // Reads the logcat output in chunks of up to 1024 bytes; each chunk is appended to
                // the file as is, so a line can span two writes.
                // The exit flag is checked before and after each read; enableLogToFile also ends
                // logcat, so a read blocked on a silent logcat returns at once.
                while (!sExitThread && (len = is.read(data)) != -1)
                {
                    if(sExitThread)
                        break;
                    writeFile(data,len);
                }
            }
            catch(Exception e){
                android.util.Log.e("logFileThread", "Exception:" + e.toString());
            }
            finally {
                // Ending logcat also closes its stream.
                if (sLogProcess != null) {
                    sLogProcess.destroy();
                    sLogProcess = null;
                }
                try {
                    if (mLogFile != null) {
                        mLogFile.close();
                        mLogFile = null;
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        /**
         * Opens the file on the first write and reuses it after that. The path must match the
         * folder that createLogFolder makes, since this method creates no directories. Mode "rws"
         * makes each write reach storage, metadata included, before write returns, and seeking to
         * the current length appends to earlier logs instead of overwriting them.
         */
        private void checkLogFile(){
            if(null!=mLogFile)
                return ;
            try {
                String sDir=getSDCardDir()+"/"+ljshell.getAppDocRootName()+"/"+ljshell.getAppSchemeName()+"/tmp/log";
                String filename=sDir+"/log.log";
                mLogFile=new RandomAccessFile(filename,"rws");
                mLogFile.seek(mLogFile.length());
            }
            catch(Exception e){
                // On failure the handle stays null, so writeFile drops this chunk and the next
                // write tries to open the file again.
                android.util.Log.e("logFileThread", "Exception on checkLogFile:" + e.toString());
                try {
                    if (mLogFile != null) {
                        mLogFile.close();
                        mLogFile = null;
                    }
                }
                catch(Exception e2){
                    e2.printStackTrace();
                }
            }
        }
        private void writeFile(String s){
            if(null==s)
                return;
            byte[] data=s.getBytes();
            writeFile(data,data.length);
        }
        /**
         * Writes the first len bytes of data; len comes from InputStream.read on a 1024-byte
         * buffer, so it is between 1 and 1024.
         */
        private void writeFile(byte[] data,int len){
            checkLogFile();
            if(null==mLogFile)
                return ;
            try{
                mLogFile.write(data,0,len);
            }
            catch(Exception e){
                android.util.Log.e("ljLog","Fail to write log: "+data + "  Error:" + e.toString());
            }
        }

        /**
         * Returns an empty string if the storage directory can't be read, which makes the log path
         * start at the filesystem root.
         */
        private String getSDCardDir(){
            try {
                return Environment.getExternalStorageDirectory().toString();
            }
            catch(Exception e){
                e.printStackTrace();
                return "";
            }

        }
    }

    private static final int MAX_LIST_SIZE=1024;
    private static final long MAX_FILE_SIZE=1024*2048;
    /**
     * Serialises enableLogToFile so two callers cannot start two workers or stop the same one
     * twice.
     */
    private static ReentrantLock sLogThreadLock=new ReentrantLock();
    private static int sLogLevel=LEVEL_INFO;
    private static Thread sLogThread=null;
    /**
     * Written by enableLogToFile and read by the worker on each loop pass; volatile so the worker
     * sees the change without taking the lock.
     */
    private static volatile boolean sExitThread=false;
    /**
     * Set and cleared by the worker and read by enableLogToFile to end logcat; it is null before
     * exec and after the worker exits.
     */
    private static volatile Process sLogProcess=null;
    /**
     * When false, messages still reach logcat while file copying is on, since logcat is the only
     * route into the file; they are dropped only when both outputs are off.
     */
    private static boolean  sEnableLogToConsole=true;

    private ljLog(){

    }

    public static void setLogLevel(int logLevel){
        sLogLevel=logLevel;
    }
    public static void enableLogToConsole(boolean enable){
        sEnableLogToConsole=enable;
    }
    public static void enableLogToFile(boolean enable){
        sLogThreadLock.lock();
        try{
            // A second enable while a worker runs does nothing. The folder must exist before the
            // worker starts, because checkLogFile does not create it, and the flag is reset in
            // case an earlier stop left it true.
            if(enable && null==sLogThread ){
                if(createLogFolder()) {
                    sExitThread = false;
                    sLogThread=new Thread(new logFileThread());
                    sLogThread.start();
                }
            }
            else if(!enable && null!=sLogThread) {
                sExitThread=true;
                // Ending logcat ends the thread's read, so the join returns.
                Process process = sLogProcess;
                if (process != null)
                    process.destroy();
                // Blocks the caller until the worker has closed the file, so a later enable starts
                // a fresh worker.
                sLogThread.join();
                sLogThread=null;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        sLogThreadLock.unlock();
    }

    public static void i(String text){
        Log(LEVEL_INFO,text);
    }
    public static void w(String text){
        Log(LEVEL_WARNING,text);
    }
    public static void d(String text){
        Log(LEVEL_DEBUG,text);
    }
    public static void e(String text){
        Log(LEVEL_ERROR,text);
    }

    /**
     * Returns true if the folder already exists or mkdirs made it; false keeps enableLogToFile
     * from starting the worker.
     */
    private static boolean createLogFolder(){
        File sdcardDir =Environment.getExternalStorageDirectory();
        if(null==sdcardDir) {
            android.util.Log.e("ljLog","Fail to get external storage dir");
            return false;
        }
        String sDir=sdcardDir.toString()+"/"+ljshell.getAppDocRootName()+"/"+ljshell.getAppSchemeName()+"/tmp/log";
        File path=new File(sDir);
        if (!path.exists())
            return path.mkdirs();
        return true;
    }



    private static void Log(int level, String text){
        try {
            // With both outputs off, the level check and the stack walk are skipped.
            if (!sEnableLogToConsole&&null==sLogThread)
                return;
            if(level<sLogLevel)
                return ;
            StackTraceElement elm = getTargetStackTraceElement();
            if (null==elm)
                return;
            String elmText=elm.getFileName()+":[" + elm.getMethodName() + "(" + elm.getLineNumber() + ")" + "]";
            // A level outside 0 to 3 that passes the filter matches no case and prints nothing.
            switch(level) {
                case LEVEL_INFO:
                    android.util.Log.i(elmText, text);
                    break;
                case LEVEL_WARNING:
                    android.util.Log.w(elmText, text);
                    break;
                case LEVEL_DEBUG:
                    android.util.Log.d(elmText, text);
                    break;
                case LEVEL_ERROR:
                    android.util.Log.e(elmText, text);
                    break;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    // Returns the first stack frame after the ljLog frames, i.e. the caller of the logger.
    private static StackTraceElement getTargetStackTraceElement() {
        StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();
        String className = ljLog.class.getName();
        // isLogClass records whether the previous frame was in ljLog, so frames before the first
        // ljLog frame, such as getStackTrace itself, are passed over. For the stack getStackTrace,
        // getTargetStackTraceElement, Log, i, MainActivity.onCreate, the loop returns
        // MainActivity.onCreate. It returns null when no other frame follows an ljLog frame, and
        // Log then prints nothing.
        boolean isLogClass = false;
        for (StackTraceElement item : stackArray) {
            boolean isSameClass = item.getClassName().equals(className);
            if (isLogClass && !isSameClass) {
                return item;
            }
            isLogClass = item.getClassName().equals(className);
        }
        return null;
    }
}
