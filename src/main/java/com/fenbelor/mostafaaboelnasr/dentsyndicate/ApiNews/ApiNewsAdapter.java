/*
 * Turns a list of news article models into cards in a RecyclerView. The caller fills the public
 * apiNewsModels list and must notify the adapter of each insertion. onCreateViewHolder inflates
 * one card layout per holder, and onBindViewHolder fills it for a position, hiding the author line
 * and the image area when the article has none. Because holders are reused, each branch that hides
 * a view in binding is paired with one that shows it again.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.ApiNews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ApiNewsAdapter extends RecyclerView.Adapter<ApiNewsAdapter.ViewHolder> {
    /**
     * Public and reassignable, because the start fragment replaces and appends to it. Its size at
     * any moment is the item count.
     */
    public ArrayList<ApiNewsModel> apiNewsModels = new ArrayList<>();
    private Context context;

    //********** Constructor **********//
    public ApiNewsAdapter(Context context) {
        this.context = context;
    }

    //********** View Handler **********//
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_api_news,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The text "null" stands for a missing author, so the author and its divider are hidden
        // together.
        if(apiNewsModels.get(position).getAuthor().equals("null")){
            holder.author.setVisibility(View.GONE);
            holder.author_divider.setVisibility(View.GONE);
        }else{
            // A reused card may have hidden both for an earlier article.
            holder.author.setVisibility(View.VISIBLE);
            holder.author_divider.setVisibility(View.VISIBLE);
            holder.author.setText(apiNewsModels.get(position).getAuthor());
        }
        holder.title.setText(apiNewsModels.get(position).getTitle());
        holder.description.setText(apiNewsModels.get(position).getDescription());
        holder.publish_at.setText(apiNewsModels.get(position).getPublishedAt());
        Log.d("getUrlToImage", apiNewsModels.get(position).getUrlToImage());
        // An address that is null, empty or the text "null" counts as no image, and img and bk_img
        // are shown or hidden together.
        if (apiNewsModels.get(position).getUrlToImage() == null || apiNewsModels.get(position).getUrlToImage().equals("") || apiNewsModels.get(position).getUrlToImage().equals("null")){
            holder.img.setVisibility(View.GONE);
            holder.bk_img.setVisibility(View.GONE);
        }else {
            holder.img.setVisibility(View.VISIBLE);
            holder.bk_img.setVisibility(View.VISIBLE);
            // If Picasso rejects the address with IllegalArgumentException, the image area is
            // hidden just as when there is no address.
            try {
                Picasso.get().load(apiNewsModels.get(position).getUrlToImage()).into(holder.img);
            }catch (IllegalArgumentException exception){
                holder.img.setVisibility(View.GONE);
                holder.bk_img.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return apiNewsModels.size();
    }

    //********** Bind View **********//
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView author,title,description,publish_at;
        private View author_divider;
        private RoundRectCornerImageView img,bk_img;

        /**
         * Views are looked up once per holder, so binding a reused card needs no further
         * findViewById calls.
         */
        private ViewHolder(View itemView) {
            super(itemView);
            author = (TextView) itemView.findViewById(R.id.author);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            publish_at = (TextView) itemView.findViewById(R.id.publish_at);
            img = (RoundRectCornerImageView) itemView.findViewById(R.id.img);
            bk_img = (RoundRectCornerImageView) itemView.findViewById(R.id.bk_img);
            author_divider = itemView.findViewById(R.id.author_divider);
        }
    }
}
