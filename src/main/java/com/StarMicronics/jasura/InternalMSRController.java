package com.StarMicronics.jasura;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a internal class that controls the condition of MSR.
 */
class InternalMSRController extends Thread{

    static {
        // A load failure is swallowed here and surfaces later as UnsatisfiedLinkError on the first
        // native call.
        try {
            System.loadLibrary("sm_bcr");
        } catch (Throwable ignore) {

        }
    }

    volatile boolean errorOccurred = false;
    volatile ArrayList<byte[]> msrData = new ArrayList<byte[]>();
    List<IMSRListener> listeners = new CopyOnWriteArrayList<IMSRListener>();
    volatile boolean continueThread = false;
    boolean claimed = false;
    JAError error = new JAError();
    boolean eventAvailable;

    public InternalMSRController(){

    }

    /**
     * This method is to open the connection to the MSR.
     * @param claimMode The claim mode to open the connection to the MSR.
     * @throws JAException If the MSR could not be opened.
     */
    public void openMSRReader(MSRClaimMode claimMode) throws JAException{
        // Any other mode, null included, opens in standard mode 0.
        int mode = 0;
        if(claimMode == MSRClaimMode.MSR_STANDARD){
            mode = 0;
        }
        else if(claimMode == MSRClaimMode.MSR_EXCLUSIVE){
            mode = 1;
        }
        final int result = SM_MSR_Open(mode);

        // error is set for every result before the sign check, so after catching JAException the
        // caller reads the cause from getError().
        switch(result) {
            case 0: //Success
                error = new JAError(JAException.ErrorCode.NONE,"");
                break;

            case -1: //Claim has Refused. The other MSR is already claimed.
                error = new JAError(JAException.ErrorCode.CLAIMED,"Claim has refused. The other already claimed.");
                break;

            case -3: //Claim has Failed
                error = new JAError(JAException.ErrorCode.FAILURE,"Claim has Failed.");
                break;

            case -4: //Claim has Refused. The MSR is already claimed.
                error = new JAError(JAException.ErrorCode.CLAIMED,"Claim was refused. MSR is already claimed");
                break;

            case -6: //Not Connected MSR.
                error = new JAError(JAException.ErrorCode.NO_HARDWARE,"No Magstripe Reader device connected.");
                break;

            case -7: //Internal Error (Read failure: file description error)
                error = new JAError(JAException.ErrorCode.NO_SERVICE,"Read failure: file description error.");
                break;

            case -8: //Internal Error (Write failure: file description error)
                error = new JAError(JAException.ErrorCode.NO_SERVICE,"Write failure: file description error.");
                break;

            case -9: //Internal Error (Cannot establish socket connection.)
                error = new JAError(JAException.ErrorCode.NO_SERVICE,"Cannot establish socket connection.");
                break;

            default:
                error = new JAError(JAException.ErrorCode.ILLEGAL,"Illegal error occured.");
                break;
        }

        // Only a negative result throws. A positive one reaches default and records ILLEGAL, yet
        // still marks the reader claimed.
        if(result < 0){
            throw new JAException("Failed to open msr reader");
        }

        // continueThread must be true before start() is called. If the thread starts first, run()
        // sees false and ends at once.
        claimed = true;
        continueThread = true;
    }

    /**
     * This method is to close the connection to the MSR.
     * @throws JAException If the MSR could not be closed.
     */
    public void closeMSRReader() throws JAException{
        final int result = SM_MSR_Close();
        switch(result) {
            case 0: //Success
                // claimed is cleared only on success; after a failed close it keeps its earlier
                // value.
                claimed = false;
                error = new JAError(JAException.ErrorCode.NONE,"");
                break;

            case -2: //MSR has not been claimed.
                error = new JAError(JAException.ErrorCode.FAILURE,"Magstripe Reader device has not been claimed.");
                break;

            case -3: //MSR device failure to released.
                error = new JAError(JAException.ErrorCode.FAILURE,"Magstripe Reader device failure to released.");
                break;

            case -5: //Illegal error
                error = new JAError(JAException.ErrorCode.ILLEGAL,"Illegal error occured.");
                break;

            case -7: //Internal Error (Read failure: file description error)
                error = new JAError(JAException.ErrorCode.NO_SERVICE,"Read failure: file description error.");
                break;

            case -8: //Internal Error (Write failure: file description error)
                error = new JAError(JAException.ErrorCode.NO_SERVICE,"Write failure: file description error.");
                break;

            case -9: //Internal Error (Cannot establish socket connection.)
                error = new JAError(JAException.ErrorCode.NO_SERVICE,"Cannot establish socket connection.");
                break;

            default:
                error = new JAError(JAException.ErrorCode.ILLEGAL,"Illegal error occured.");
                break;
        }

        if(result < 0){
            throw new JAException("Failed to close msr reader");
        }
    }

    /**
     * This method is to end the communication.
     */
    public void endThread(){
        // This takes effect at the loop's next check, after any read or sleep in progress
        // finishes.
        continueThread = false;
    }

    /**
     * This method is to set the listener.
     * @param newListener The new Listener to add.
     */
    public void addListener(IMSRListener newListener){
        if(newListener == null){
            error = new JAError(JAException.ErrorCode.ILLEGAL,"listner is null add failed");
        }else{
            error = new JAError(JAException.ErrorCode.NONE,"");
            listeners.add(newListener);
            // Only the first listener raises the flag, so queued data is announced once. Listeners
            // added later hear only about new reads.
            if(listeners.size() == 1){
                eventAvailable = true;
            }
        }
    }

    /**
     * Use this method to get the data that is read.
     * @return The data that was read.
     */
    public ArrayList<byte[]> getMSRData(){
        error = new JAError(JAException.ErrorCode.NONE,"");
        // Hands the whole queue to the caller and installs a fresh list under the same lock the
        // reader thread uses to add, so no record is returned twice or dropped. When nothing was
        // read, the result is an empty list, never null.
        synchronized(this){
            final ArrayList<byte[]> rlist = msrData;
            msrData = new ArrayList<byte[]>();
            return rlist;
        }
    }

    /**
     * Use this method to get the number of the MRS data
     * @return The number of the MSR data.
     */
    public int getNumberOfMSRData(){
        error = new JAError(JAException.ErrorCode.NONE,"");

        return msrData.size();
    }

    /**
     * Use this method to check if the MSR Open is available or not.
     * @return True if the MSR is available.
     */
    public boolean isMSRAvailable(){
        boolean available = false;
        // Any nonzero code returns false, and the cause is left in error.
        final int msrAvailable = SM_MSR_CheckMSRAvailable();
        switch(msrAvailable){
            case 0://Avaible

                error = new JAError(JAException.ErrorCode.NONE,"");
                available = true;
                break;
            case -1://Other Service
                error = new JAError(JAException.ErrorCode.CLAIMED,"Claim was refused. The other already claimed.");
                break;
            case -2://Another
                error = new JAError(JAException.ErrorCode.CLAIMED,"Claim was refused. The other already claimed.");
                break;
            case -3://No device connected
                error = new JAError(JAException.ErrorCode.NO_HARDWARE,"No Magstripe Reader device connected.");
                break;
            case -4://Another Claim
                error = new JAError(JAException.ErrorCode.CLAIMED,"Claim was refused. The other already claimed.");
                break;
            case -5://Illegal Error
                error = new JAError(JAException.ErrorCode.ILLEGAL,"Illegal error occured.");
                break;
            case -7: //Internal Error (Read failure: file description error)
                error = new JAError(JAException.ErrorCode.NO_SERVICE,"Read failure: file description error.");
                break;

            case -8: //Internal Error (Write failure: file description error)
                error = new JAError(JAException.ErrorCode.NO_SERVICE,"Write failure: file description error.");
                break;

            case -9: //Internal Error (Cannot establish socket connection.)
                error = new JAError(JAException.ErrorCode.NO_SERVICE,"Cannot establish socket connection.");
                break;
            default:
                error = new JAError(JAException.ErrorCode.ILLEGAL,"Illegal error occured.");
                break;
        }
        return available;
    }

    /**
     * Use this method to get the status of whether or not the claim occur.
     * @return true if the claim is occurred.
     */
    public boolean getClaimed(){
        error = new JAError(JAException.ErrorCode.NONE,"");
        return claimed;
    }

    /**
     * Use this method to get the error if any.
     * @return the JAError object containing the error code and the error message.
     */
    public JAError getError(){
        return error;
    }

    /**
     * Use this method to set the error. Use this method with caution.
     * @param newError The new error to set to this object.
     */
    public void setError(JAError newError){
        error = newError;
    }

    /**
     * Every native call is static synchronized, so it locks the class object. Reads on the reader
     * thread never overlap open, close or availability checks from other threads, even across
     * instances.
     */
    private static final synchronized native int SM_MSR_CheckMSRAvailable();
    /**
     * This method is to open the connection to the MSR.
     * @param msrOpenMode Specify whether to open in shared mode or exclusive mode.
     * @return The result code; negative on failure.
     */
    private static final synchronized native int SM_MSR_Open(int msrOpenMode);
    /**
     * This method is to close the connection to the MSR.
     * @return The result code; negative on failure.
     */
    private static final synchronized native int SM_MSR_Close();
    /**
     * This method is  to read the data from the MSR.
     * @param MSRData Buffer to store the read data from the MSR reader.
     * @return The number of chars that the MSR read.
     */
    private static final synchronized native int SM_MSR_ReadMSR(byte[] MSRData);
    /**
     * This method is to get the length of the data read from the MSR reader.
     * @return The number of chars that the MSR read.
     */
    private static final synchronized native int SM_MSR_GetLength();

    /**
     * This is the thread for reading the msr.
     * It continually check for the msr slot for any input and send event to all listeners
     * if it is available.
     */
    public void run(){
        while(continueThread){

            // This announces records queued before the first listener was added. Only addListener
            // raises eventAvailable.
            if(eventAvailable && msrData.size() > 0){

                sendEventToAllListeners();
                eventAvailable = false;
            }

            // A fresh 200-byte buffer is used for each poll, and only the first msrdataSize bytes
            // are kept. A 76-byte read stores a 76-byte record.
            byte[] localMSRData = new byte[200];
            int msrdataSize = SM_MSR_ReadMSR(localMSRData);
            // A result of zero adds nothing and raises no event; the loop just sleeps.
            if(msrdataSize > 0){
                byte[] data = new byte[msrdataSize];
                System.arraycopy(localMSRData,0,data,0,data.length);
                synchronized (this){
                    msrData.add(data);
                }
                // Each listener gets its own new thread for every event, so a slow listener does
                // not delay the next read.
                sendEventToAllListeners();
                eventAvailable = false;
            }else if(msrdataSize < 0){
                // A negative read stops the reader for good. continueThread is cleared and
                // continue skips the sleep, so the loop exits at its next check once listeners get
                // the error event.
                errorOccurred = true;
                continueThread = false; // exit thread
                error = new JAError(JAException.ErrorCode.FAILURE,"Failed to read msr");
                sendErrorEventToAllListeners();
                continue;
            }

            try{

                // The reader polls every 100 ms. An interrupt only cuts the sleep short; only
                // continueThread stops the loop.
                Thread.sleep(100);
            }catch(InterruptedException e){

            }
        }
    }

    private void sendEventToAllListeners(){
        for(int index = 0 ; index < listeners.size() ; index++){
            ListenerThreadObject objectThread = new ListenerThreadObject(listeners.get(index),ListenerThreadObject.EventToActivate.DATA_RECIEVED);
            objectThread.start();
        }
    }

    private void sendErrorEventToAllListeners(){
        for(int index = 0 ; index < listeners.size() ; index++){
            ListenerThreadObject objectThread = new ListenerThreadObject(listeners.get(index),ListenerThreadObject.EventToActivate.ERROR);
            objectThread.start();
        }
    }

}
