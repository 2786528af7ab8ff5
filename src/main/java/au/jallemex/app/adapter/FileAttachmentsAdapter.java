/*
 * Turns a list of FileAttachment records into rows that show the name, size, a yes/no work-order
 * flag and the description, with "view" and "download" actions. Both actions build the same URL by
 * passing the attachment's path through Utils.getLink with RequestWrapper.FILE_ATTACHMENT_PATH.
 * "View" hands that URL to any app that handles ACTION_VIEW. "Download" queues it with the system
 * DownloadManager. Rows are inflated from MainApplication.sLastActivity, while strings,
 * startActivity and the download service come from the constructor's context, so both must be
 * usable while rows are bound and clicked.
 */
package au.jallemex.app.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.models.FileAttachment;

import java.util.List;

public class FileAttachmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * The caller's list is stored by reference and read on every bind and count, so changes made
     * to it show only after the caller notifies the adapter.
     */
    List<FileAttachment> attachments;

    public FileAttachmentsAdapter(Context context, List<FileAttachment> attachments) {
        this.context = context;
        this.attachments = attachments;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_attachment, parent, false);
        return new DetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
        // The position argument is used directly, so the row binds the item it was asked for.
        final FileAttachment fileAttachment = attachments.get(position);

        detailsViewHolder.txt_attachment_name.setText(fileAttachment.getFile_name());
        detailsViewHolder.txt_attachment_size.setText(fileAttachment.getSize());
        // Only the value 1 shows "yes". Any other value, including 0, shows "no".
        if (fileAttachment.getWork_order() == 1) {
            detailsViewHolder.txt_attachment_word_order.setText(context.getResources().getString(R.string.yes));
        } else {
            detailsViewHolder.txt_attachment_word_order.setText(context.getResources().getString(R.string.no));
        }
        detailsViewHolder.txt_attachment_desc.setText(fileAttachment.getDescription());

        // Both listeners are set again on each bind and capture that position's attachment, so a
        // recycled row always acts on the item it currently shows.
        detailsViewHolder.txt_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadFile(fileAttachment);
            }
        });

        detailsViewHolder.txt_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = fileAttachment.getPath();
                link = Utils.getLink(RequestWrapper.FILE_ATTACHMENT_PATH, link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(link));
                // No app is chosen here; the system picks a viewer for the URL, and nothing here
                // catches the case where no app can handle it.
                context.startActivity(intent);
            }
        });

    }

    /**
     * Builds the request from the same URL as "view". The description set first is replaced by the
     * one set in the enqueue chain, which reads as the "downloading" text plus the file name, for
     * example "Downloading report.pdf".
     */
    private void downloadFile(FileAttachment fileAttachment) {
        String link = fileAttachment.getPath();
        link = Utils.getLink(RequestWrapper.FILE_ATTACHMENT_PATH, link);
        Uri downloadUri = Uri.parse(link);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setDescription(context.getResources().getString(R.string.file_downloading))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // If the download service is unavailable, nothing is queued and the user gets no message.
        if (manager != null) {
            // Allows Wi-Fi or mobile data, including roaming, and saves into the public Downloads
            // folder under the attachment's own file name.
            manager.enqueue(request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(true).setTitle(context.getResources().getString(R.string.file_downloading))
                    .setDescription(context.getResources().getString(R.string.downloading) + " " + fileAttachment.getFile_name())
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileAttachment.getFile_name()));
        }
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }


    /**
     * Looks up each row's views once so that binding only sets text and listeners.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup ll_attachment;
        private final TextView txt_attachment_name;
        private final TextView txt_attachment_size;
        private final TextView txt_attachment_word_order;
        private final TextView txt_attachment_desc;
        private final TextView txt_download;
        private final TextView txt_view;

        private DetailsViewHolder(View view) {
            super(view);
            ll_attachment = (ViewGroup) view.findViewById(R.id.ll_attachment);
            txt_attachment_name = (TextView) view.findViewById(R.id.txt_attachment_name);
            txt_attachment_size = (TextView) view.findViewById(R.id.txt_attachment_size);
            txt_attachment_word_order = (TextView) view.findViewById(R.id.txt_attachment_word_order);
            txt_attachment_desc = (TextView) view.findViewById(R.id.txt_attachment_desc);
            txt_download = (TextView) view.findViewById(R.id.txt_download);
            txt_view = (TextView) view.findViewById(R.id.txt_view);
        }
    }
}
