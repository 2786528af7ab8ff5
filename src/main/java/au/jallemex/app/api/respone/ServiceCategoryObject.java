/*
 * Gson model of a service within a category: its id, contractor service name, description, image
 * strings, videos and ServicePackage options. This class, its nested Videos and ServicePackage all
 * implement Serializable, and their fields are Strings, ints or ArrayLists, so the whole tree can
 * go through Java serialization.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ServiceCategoryObject implements Serializable {
    @SerializedName("service_id")
    private int service_id;
    @SerializedName("contractor_service_name")
    private String contractor_service_name;
    @SerializedName("description")
    private String description;
    /**
     * Each image is a plain string; the list is null, not empty, when the key is absent.
     */
    @SerializedName("images")
    private ArrayList<String> images;
    @SerializedName("videos")
    private ArrayList<Videos> videos;
    @SerializedName("service_packages")
    private ArrayList<ServicePackage> servicePackages;

    public int getService_id() {
        return service_id;
    }

    public String getContractor_service_name() {
        return contractor_service_name;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<Videos> getVideos() {
        return videos;
    }

    public ArrayList<ServicePackage> getServicePackages() {
        return servicePackages;
    }

    /**
     * Each video is only an id kept as a String; Gson's String reading also accepts a JSON number
     * here.
     */
    public static class Videos implements Serializable {
        @SerializedName("video_id")
        private String video_id;

        public String getVideo_id() {
            return video_id;
        }
    }
}
