/*
 * Lists the preview, picture and JPEG thumbnail sizes that the default camera supports, as Points
 * of width and height. Each public method follows the same path: it opens the camera, reads one
 * list from its parameters, releases the camera, copies each size into a new Point and sorts the
 * result with SizeComparator. Callers get a fresh list on each call, ordered by ascending width
 * and then ascending height.
 */
package nz.co.norvoza.camera;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyCamera {

    public static ArrayList<Point> getPreviewSizes(){
        // The camera is held only long enough to read the parameters and is released before the
        // copy loop, because the loop needs only the size list.
        Camera camera = Camera.open();
        ArrayList<Point> sizes = new ArrayList<Point>();
        List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPreviewSizes();
        camera.release();
        for (Camera.Size supportSize : supportedSizes){
            Point size = new Point(supportSize.width, supportSize.height);
            sizes.add(size);
        }

        // Sorting gives callers a stable order, so the smallest supported size is first and the
        // largest is last.
        Collections.sort(sizes, new SizeComparator());

        return sizes;
    }

    public static ArrayList<Point> getPictureSizes(){
        Camera camera = Camera.open();
        ArrayList<Point> sizes = new ArrayList<Point>();
        List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPictureSizes();
        camera.release();
        for (Camera.Size supportSize : supportedSizes){
            Point size = new Point(supportSize.width, supportSize.height);
            sizes.add(size);
        }

        Collections.sort(sizes, new SizeComparator());

        return sizes;
    }


    public static ArrayList<Point> getThumbnailSizes(){
        Camera camera = Camera.open();
        ArrayList<Point> sizes = new ArrayList<Point>();
        // Thumbnail sizes come from the JPEG thumbnail list, not the picture list.
        List<Camera.Size> supportedSizes = camera.getParameters().getSupportedJpegThumbnailSizes();
        camera.release();
        for (Camera.Size supportSize : supportedSizes){
            Point size = new Point(supportSize.width, supportSize.height);
            sizes.add(size);
        }

        Collections.sort(sizes, new SizeComparator());

        return sizes;
    }

    /**
     * Sorts by x and then by y, placing null points after all non-null ones.
     */
    private static class SizeComparator implements Comparator<Point> {

        @Override
        public int compare(Point point1, Point point2) {
            int result = 0;
            if (point1 == null){
                if (point2 == null){
                    // if both null then consider them equal
                    result = 0;
                }else {
                    // null point1 sorts after point2
                    result = 1;
                }
            }else {
                if (point2 == null){
                    // null point2 sorts after point1
                    result = -1;
                }else {
                    // if both already defined
                    result = point1.x-point2.x;
                    // Example: (640,480) against (640,360) gives an x difference of 0, so y
                    // decides and 480-360=120 is positive, which puts (640,360) first.
                    if (result == 0){
                        // points x are equal, compare y
                        result = point1.y-point2.y;
                    }
                }
            }

            return result;
        }
    }
}
