/*
 * Holds one scan record as fixed values: an id, event id, code, user id, date-time text, course id
 * and entry value. Each field is set once in the constructor and exposed only through a getter.
 */
package com.drariren.database;

public class ScanData{
    private int id;
    private int idManifestazione;
    private String codice20;
    private int idUtilizzatore;
    private String dataOra;
    private int idCorso;
    private int entryValue;

    /**
     * Package-private, so only code in the database package creates instances; arguments are
     * stored as given, with no checks.
     */
    ScanData(int id, int idManifestazione, String codice20, int idUtilizzatore, String dataOra, int idCorso, int entryValue){
        this.id = id;
        this.idManifestazione = idManifestazione;
        this.codice20 = codice20;
        this.idUtilizzatore = idUtilizzatore;
        this.dataOra = dataOra;
        this.idCorso = idCorso;
        this.entryValue = entryValue;
    }

    public int getId() {
        return id;
    }

    public int getIdManifestazione() {
        return idManifestazione;
    }

    public String getCodice20() {
        return codice20;
    }

    public int getIdUtilizzatore() {
        return idUtilizzatore;
    }

    public String getDataOra() {
        return dataOra;
    }

    public int getIdCorso() {
        return idCorso;
    }

    public int getEntryValue() {
        return entryValue;
    }
}
