/*
 * Binds a list of MiAIDataItem request/response pairs to card views in a RecyclerView. Responses
 * that DetectHtml flags are rendered as HTML with tappable links, and the place and rating bitmaps
 * are shown only when the item has them. The list and the last clicked position are static, so the
 * nested holder's listeners can read them without an adapter reference, and all adapter instances
 * share them. Each bind stores the item's position in the card's tag. A tap records that position,
 * and a long press copies that item's response to the clipboard.
 */
package com.zalvolor.miai.materialdesign;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvolor.miai.R;
import com.zalvolor.miai.pojo.MiAIDataItem;
import com.zalvolor.miai.utils.DetectHtml;

import java.util.List;

public class RVAdapter extends RecyclerView.Adapter<RVAdapter.MiAIDataItemHolder> {
    /**
     * Written by both onClick and onLongClick from the card's tag, so it holds the position of the
     * most recently touched card.
     */
    public static int clickPosition;
    static List<MiAIDataItem> dataItems;

    /**
     * Because the field is static, constructing another adapter replaces the list seen by every
     * existing adapter and holder.
     */
    public RVAdapter(List<MiAIDataItem> dataItems) {
        this.dataItems = dataItems;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    @Override
    public MiAIDataItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.miai_data_item, viewGroup, false);
        return new MiAIDataItemHolder(v);
    }

    @Override
    public void onBindViewHolder(MiAIDataItemHolder miaiDataItemHolder, int i) {
        // Every view is set on each bind because holders are recycled, and a skipped field would
        // keep text or images from an earlier item.
        miaiDataItemHolder.tv_request_cmd.setText(dataItems.get(i).request);

        //Check to see if there are any HTML in the Response text
        if (DetectHtml.isHtml(dataItems.get(i).response)) {
            //Check to see if phone is running Android Nougat or later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // FROM_HTML_MODE_COMPACT is only available from API 24, so older devices use the
                // single-argument form.
                miaiDataItemHolder.tv_response.setText(Html.fromHtml(dataItems.get(i).response, Html.FROM_HTML_MODE_COMPACT));
            }
            else {
                //deprecated in API 24
                miaiDataItemHolder.tv_response.setText(Html.fromHtml(dataItems.get(i).response));
            }

            miaiDataItemHolder.tv_response.setLinksClickable(true);
            // LinkMovementMethod is what lets taps on spans produced by fromHtml open their links.
            miaiDataItemHolder.tv_response.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            miaiDataItemHolder.tv_response.setText(dataItems.get(i).response);
        }

        // The GONE branch matters for recycled holders: without it, a card for an item with no
        // photo would still show the previous item's bitmap.
        if (dataItems.get(i).placePhoto != null) {
            miaiDataItemHolder.place_img.setImageBitmap(dataItems.get(i).placePhoto);
            miaiDataItemHolder.place_img.setVisibility(View.VISIBLE);
        }
        else {
            miaiDataItemHolder.place_img.setVisibility(View.GONE);
        }

        if (dataItems.get(i).ratingImage != null) {
            miaiDataItemHolder.rating_img.setImageBitmap(dataItems.get(i).ratingImage);
            miaiDataItemHolder.rating_img.setVisibility(View.VISIBLE);
        }
        else {
            miaiDataItemHolder.rating_img.setVisibility(View.GONE);
        }

        // The bind-time position is kept on the card so the click handlers can map a touched view
        // back to its entry in dataItems.
        miaiDataItemHolder.cv.setTag(i);

        miaiDataItemHolder.personPhoto.setImageResource(dataItems.get(i).photoId);
    }

    @Override
    public int getItemCount() {
        return dataItems.size();
    }

    private void scrollMyListViewToBottom() {
    }

    public static class MiAIDataItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final String TAG = "RVAdapter";
        public MiAIDataItemHolder currentItem;
        CardView cv;
        ImageView personPhoto;
        ImageView place_img;
        ImageView rating_img;
        TextView tv_request_cmd;
        TextView tv_response;
        public View view;

        MiAIDataItemHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            tv_request_cmd = (TextView) itemView.findViewById(R.id.tv_request_cmd);
            tv_response = (TextView) itemView.findViewById(R.id.tv_response);
            tv_response.setMovementMethod(LinkMovementMethod.getInstance());
            personPhoto = (ImageView) itemView.findViewById(R.id.person_photo);
            place_img = (ImageView) itemView.findViewById(R.id.place_img);
            // Both optional images start hidden, and onBindViewHolder makes them visible only when
            // the item carries a bitmap.
            place_img.setVisibility(View.GONE);
            rating_img = (ImageView) itemView.findViewById(R.id.rating_img);
            rating_img.setVisibility(View.GONE);

            //Setup the OnClickListner
            cv.setOnClickListener(this);
            cv.setOnLongClickListener(this);
        }

        public MiAIDataItemHolder getCurrentItem() {
            return currentItem;
        }

        @Override
        public void onClick(View view) {
            // Unboxing the tag relies on onBindViewHolder having set an Integer on this card.
            clickPosition = (Integer) view.getTag();
        }

        @Override
        public boolean onLongClick(View view) {
            // Uses the activity's static context, which must be set before any long press reaches
            // this point.
            Context context = RecyclerViewActivity.mContext;
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
            clickPosition = (Integer) view.getTag();
            String response = dataItems.get(clickPosition).response;
            // A null or empty response copies nothing and shows no toast, but the press is still
            // consumed.
            if (response != null && response.length()>0) {
                ClipData clip = ClipData.newPlainText("MiAI Response", response);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copying Response text to clipboard..\n"+response, Toast.LENGTH_LONG).show();
            }
            // Returning true marks the long press as handled, so Android does not also fire
            // onClick for the same gesture.
            return true;
        }
    }
}
