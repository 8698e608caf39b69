package de.dravafen.lottoapp.utils;

import de.dravafen.lottoapp.utils.interfaces.DownloadUIHandler;

import java.util.LinkedList;

/**
 * Download Manager, um downloads in abhaengigkeiten laufen zu lassen.
 *
 */
public class DownloadManager implements DownloadUIHandler {
    /**
     * die Downloadabhaengigkeiten.
     */
    private LinkedList<DownloadTask> iDownloadDependencyQueue = new LinkedList<DownloadTask>();
    
    /**
     * ob gerade ein download in arbeit ist.
     */
    private boolean iInExcecution = false;

    /**
     * fuehrt einen neuen download ein.
     * 
     * @param aDownloadTask
     *            ein download.
     */
    public void add(DownloadTask aDownloadTask) {
            aDownloadTask.addFirstDownloadUIHandler(this);
            this.iDownloadDependencyQueue.addLast(aDownloadTask);
    }

    /**
     * entfernt einen download.
     * 
     * @param aDownloadTask
     *            der zu entfernende download.
     */
    public void remove(DownloadTask aDownloadTask) {
        this.iDownloadDependencyQueue.remove(aDownloadTask);
    }

    /**
     * startet den durchlauf.
     */
    public void execute() {
        this.iDownloadDependencyQueue.getFirst().execute();
        this.iInExcecution = true;
    }
    
    /**
     * liefert, ob ein download gerade am laufen ist.
     * 
     * @return status der downloads.
     */
    public boolean getExcecutionState() {
        return this.iInExcecution;
    }
    
    /**
     * liefert, ob noch downloads ausstehen.
     * 
     * @return ob noch downloads in der queue sind.
     */
    public boolean hasPendingDownloads() {
        return ! this.iDownloadDependencyQueue.isEmpty();
    }
    
    /**
     * cancelt alle laufenden downloads.
     */
    public void cancelAllDownloads() {
        for (DownloadTask tDownloadTask : iDownloadDependencyQueue) {
            tDownloadTask.cancel(true);
        }
        this.iDownloadDependencyQueue.clear();
        this.iInExcecution = false;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecuteSuccess(DownloadResult aResult) {
        if (this.iDownloadDependencyQueue.size() > 0) {
                this.iDownloadDependencyQueue.removeFirst();
        }
        
        if (this.iDownloadDependencyQueue.size() == 0) {
            this.iInExcecution = false;
        }
        
        if (this.iDownloadDependencyQueue.size() > 0) {
                this.iDownloadDependencyQueue.getFirst().execute();
        }
    }
    
    /**
     * handelt den fehlerfall; bei einem kritischen download werden alle
     * folgetasks verworfen.
     * 
     * @param aResult
     *            das downloadresult aus dem vorigen download
     */
    @Override
    public void onPostExecuteError(DownloadResult aResult) {
        if (this.iDownloadDependencyQueue.size() > 0) {
                this.iDownloadDependencyQueue.removeFirst();
        }

        if (aResult.isCriticalDownload()) {
            this.iDownloadDependencyQueue.clear();
            this.iInExcecution = false;
        } else {
	        if (this.iDownloadDependencyQueue.size() == 0) {
	            this.iInExcecution = false;
	        }
	        
	        if (this.iDownloadDependencyQueue.size() > 0) {
	            this.iDownloadDependencyQueue.getFirst().execute();
	    	}
        }
    }

    @Override
    public void onProgressUpdate(Integer... aValues) {
    }
}
