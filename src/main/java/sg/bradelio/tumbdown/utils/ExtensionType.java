/*
 * Names three media file formats: JPG images, MP4 videos and GIF animations.
 */
package sg.bradelio.tumbdown.utils;

public enum ExtensionType {
    JPG, MP4, GIF
}
