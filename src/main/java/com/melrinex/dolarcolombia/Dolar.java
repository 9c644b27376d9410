/*
 * Holds one record of the dollar price: a date string, three price figures (precio, compra, venta)
 * and several text and integer fields. It is Serializable, so it can be stored or passed whole,
 * and Comparable, so a list of these can be sorted by its fecha text. Every field has a plain
 * getter and setter with no checks.
 */
package com.melrinex.dolarcolombia;

import java.io.Serializable;

/**
 * Clase para guardar la información básica del precio del dólar
 */
public class Dolar implements Serializable, Comparable<Dolar> {
    private int id;
    private String fecha;
    private double precio;
    private double compra;
    private double venta;
    private String modificado;
    private String comentario;
    private int subiobajo;
    private String resumen;
    private String importante;

    /**
     * Stores every argument as given, with no validation; null strings are kept as null.
     */
    public Dolar(int id, String fecha, double precio, double compra, double venta, String modificado, String comentario, int subiobajo, String resumen, String importante) {
        this.id = id;
        this.fecha = fecha;
        this.precio = precio;
        this.compra = compra;
        this.venta = venta;
        this.modificado = modificado;
        this.comentario = comentario;
        this.subiobajo = subiobajo;
        this.resumen = resumen;
        this.importante = importante;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public double getPrecio() {
        return precio;
    }

    public void setPrecio(double precio) {
        this.precio = precio;
    }

    public double getCompra() {
        return compra;
    }

    public void setCompra(double compra) {
        this.compra = compra;
    }

    public double getVenta() {
        return venta;
    }

    public void setVenta(double venta) {
        this.venta = venta;
    }

    public String getModificado() {
        return modificado;
    }

    public void setModificado(String modificado) {
        this.modificado = modificado;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public int getSubiobajo() {
        return subiobajo;
    }

    public void setSubiobajo(int subioBajo) {
        this.subiobajo = subioBajo;
    }

    public String getResumen() {
        return resumen;
    }

    public void setResumen(String resumen) {
        this.resumen = resumen;
    }

    public String getImportante() {
        return importante;
    }

    public void setImportante(String importante) {
        this.importante = importante;
    }

    @Override
    public String toString() {
        // Only fecha and precio are printed; all other fields are left out of the text.
        return "{ " +
                "fecha=" + fecha +
                ", precio=" + precio +
                '}';
    }

    /**
     * Compares the fecha strings character by character, so the order matches date order only when
     * the text puts the year first in fixed-width fields. A null fecha on either side raises
     * NullPointerException.
     */
    public int compareTo(Dolar dolar){
        return fecha.compareTo(dolar.getFecha());
    }

}
