/*
 * Stand-in for GreenDroid's ImageProcessor (GreenDroid is served by no registry): the adapters
 * only hold fields of this type.
 */
package greendroid.image;

public interface ImageProcessor {
}
