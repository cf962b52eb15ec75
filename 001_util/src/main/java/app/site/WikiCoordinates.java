package app.site;

/**
 * 
 * For each pixel image (x,y) we have a geo coordinate (lat, lon).
 */
public @interface WikiCoordinates {

}
