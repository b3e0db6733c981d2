/*
 * Holds a mutable width and height as two public floats.
 */
package de.tordeza.main.helper;

public class IPSSizeF {

    public float width;
    public float height;

    public IPSSizeF(float width, float height){
        this.width = width;
        this.height = height;
    }
}
