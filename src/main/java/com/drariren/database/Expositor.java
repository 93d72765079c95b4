/*
 * Holds one contact's fields as plain values: the constructor sets all eleven and each getter
 * returns one of them unchanged. No setter exists, so an instance keeps what it was built with.
 * Nothing is checked, so any String field may be null or empty.
 */
package com.drariren.database;

/**
 * One contact recorded by an exhibitor, as GetUsersExtra lists it.
 */
public class Expositor {
    private int id;
    private String ragioneSociale;
    private String nome;
    private String cognome;
    private String cap;
    private String telefono;
    private String siglaNazione;
    private String siglaProvincia;
    private String email;
    private String note;
    private String codice20;

    /**
     * Ten of the eleven parameters are Strings, so swapping two of them (nome and cognome, or the
     * two sigla codes) still compiles; callers must keep this order.
     */
    public Expositor(int id, String ragioneSociale, String nome, String cognome, String cap, String telefono,
                     String siglaNazione, String siglaProvincia, String email, String note, String codice20) {
        this.id = id;
        this.ragioneSociale = ragioneSociale;
        this.nome = nome;
        this.cognome = cognome;
        this.cap = cap;
        this.telefono = telefono;
        this.siglaNazione = siglaNazione;
        this.siglaProvincia = siglaProvincia;
        this.email = email;
        this.note = note;
        this.codice20 = codice20;
    }

    public int getId() {
        return id;
    }

    public String getRagioneSociale() {
        return ragioneSociale;
    }

    public String getNome() {
        return nome;
    }

    public String getCognome() {
        return cognome;
    }

    public String getCap() {
        return cap;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getSiglaNazione() {
        return siglaNazione;
    }

    public String getSiglaProvincia() {
        return siglaProvincia;
    }

    public String getEmail() {
        return email;
    }

    public String getNote() {
        return note;
    }

    public String getCodice20() {
        return codice20;
    }
}
