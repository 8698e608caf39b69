package de.dravafen.lottoapp.utils;

/**
 * beinhaltet ein Ergebnis eines Downloadtasks.
 * 
 */
public class DownloadResult {
    /**
     * Downloaderror: Allgemeiner Downloadfehler.
     */
    public static final int cSTATUS_ERROR_DOWNLOAD = 1;
    /**
     * Downloaderror: Es konnte kein Parsing des Downloadinhalts vorgenommen werden.
     */
    public static final int cSTATUS_ERROR_PROCESSING_DATA = 2;
    /**
     * Downloaderror: Downloadobjekt ist auf dem szerver nicht geaendert worden.
     */
    public static final int cSTATUS_FILE_NOT_MODIFIED = 3;
    /**
     * Downloaderror: Download wurde abgebrochen.
     */
    public static final int cSTATUS_DOWNLOAD_CANCELLED = 4;
    /**
     * OK: Download konnte inkl. Parsing fehlerfrei durchgelaufen werden.
     */
    public static final int cSTATUS_OK = 0;
    
    /**
     * speichert ob ein Downloadobjekt einen Fehler nach sich gezogen hat.
     */
    private boolean iErrorOccurred = false;
    /**
     * speichert den entsprechenden Statuscode ab.
     */
    private int iStatusCode = cSTATUS_OK;
    
    /**
     * speichert, ob es sich bei diesem download um einen kritischen download handelt.
     */
    private boolean iIsCritical = false;
    
    /**
     * speichert die fehlermeldung.
     */
    private String iMessage = "";
    
    /**
     * speichert, ob der fehler fuer die laufzeit der applikation ueberschrieben werden darf.
     */
    private boolean iOverwriteCriticalState = true; 
    /**
     * liefert ein boolean, ob ein Fehler aufgetreten ist oder nirht.
     * 
     * @return boolean fuer einen Fehler. true, wenn kein Fehler auftrat. false, wenn es zu einem fehler kam.
     */
    public boolean isSuccessfull() {
            return ! this.iErrorOccurred;
    }

    /**
     * setzt einen bool, ob ein Fehler aufgetreten ist oder nirht.
     * 
     * @param aBoolean boolean, ob es einen Fehler gab.
     * @param aStatus Status abgespeichert als static Variable
     */
    public void setErrorOccurred(boolean aBoolean, int aStatus) {
            this.iErrorOccurred = aBoolean;
            this.iStatusCode = aStatus;
    }
    
    /**
     * setzt einen bool, ob ein Fehler aufgetreten ist oder nicht.
     * 
     * @param aBoolean boolean, ob es einen Fehler gab.
     * @param aStatus Status abgespeichert als static Variable
     * @param aMessage die Fehlermeldung.
     */
    public void setErrorOccurred(boolean aBoolean, int aStatus, String aMessage) {
        this.iErrorOccurred = aBoolean;
        this.iStatusCode = aStatus;
        this.iMessage = aMessage;
    }

    /**
     * zeigt an, ob es sich bei diesem download um einen kritischen download handelt.
     * 
     * @return ob es ein kritischer download ist.
     */
        public boolean isCriticalDownload() {
                return iIsCritical;
        }

    /**
     * setzt, ob ich bei diesem download um einen kritischen download handelt.
     * 
     * @param aIsCritical ob es ein kritischer download ist.
     */
        public void isCriticalDownload(boolean aIsCritical) {
                this.iIsCritical = aIsCritical;
        }
        
        /**
         * liefert den aktuellen Status der Excecution zurueck.
         * 
         * @return Status
         */
        public int getStatusCode() {
            return this.iStatusCode;
        }

        /**
         * Liefert die Fehlernachricht zurueck.
         * 
         * @return fehlernachricht
         */
        public String getMessage() {
            return this.iMessage;
        }

        /**
         * setzt die Fehlernachricht.
         * 
         * @param aMessage
         */
        public void setMessage(String aMessage) {
            this.iMessage = aMessage;
        }
        
        /**
         * gibt aus, ob ein Fehler-Status danach ueberschrieben werden kann
         * 
         * @return boolean
         */
        public boolean getOverwriteCriticalState() {
            return this.iOverwriteCriticalState;
        }

        /**
         * state wird nicht ueberschreibbar fuer laufende Instanz
         */
        public void setOverwriteCriticalState(boolean aState) {
            this.iOverwriteCriticalState = aState;
        }
}
