/*
 * Holds a named list of GraficaValor points to chart. A caller can take the whole list or only its
 * first entries.
 */
package com.melrinex.dolarcolombia;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Clase para guardar información de los valores para graficar
 */
public class Grafica implements Serializable{
    private String id;
    private ArrayList<GraficaValor> dolares;

    public Grafica(String id, ArrayList<GraficaValor> dolares) {
        this.id = id;
        this.dolares = dolares;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<GraficaValor> getDolares() {
        return dolares;
    }

    public void setDolares(ArrayList<GraficaValor> dolares) {
        this.dolares = dolares;
    }

    /**
     * Builds a new list from the first min(numero, size) entries in their stored order. For
     * example, numero 15 with 10 stored entries gives 10, and numero 0 or less gives an empty
     * list.
     */
    public ArrayList<GraficaValor> getDolares(int numero){
        ArrayList<GraficaValor> ga = new ArrayList<>();

        for (int i = 0; i < numero && i< dolares.size(); i++){
            ga.add(dolares.get(i));
        }

        return ga;
    }
}
