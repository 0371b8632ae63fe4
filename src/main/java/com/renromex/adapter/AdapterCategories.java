/*
 * Builds the row views for a list of categories, using the same layout for the normal view and the
 * dropdown view. Each row shows the category text and its joke count, uses alternating background
 * colours by position, and carries its Category as the view tag so code holding the row can get
 * the item back. The count is shown or hidden for every row by the showCounter flag given at
 * construction.
 */
package com.renromex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melvalin.android.R;
import com.melvalin.types.Category;

import java.util.List;

public class AdapterCategories extends ArrayAdapter<Category>{

	Context context; 
	List<Category> data = null;
	Boolean showCounter;
	
    public AdapterCategories(Context context, int layoutResourceId, List<Category> data, Boolean showCounter) 
    { 
        super(context, layoutResourceId, data); 
        this.context = context; 
        this.data = data; 
        this.showCounter = showCounter;
    } 	
	
    /**
     * Routing both overrides through getCustomView makes the dropdown rows look exactly like the
     * collapsed view.
     */
    @Override 
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    { 
         return getCustomView(position, convertView, parent); 
    } 
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    { 
         return getCustomView(position, convertView, parent); 
    } 
    
    public View getCustomView(int position, View convertView, ViewGroup parent) 
    { 
    	// The adapter reads from the same list it handed to super, so any position the framework
    	// asks for lies within this list.
    	Category category = data.get(position); 

    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so every call inflates a new row.
        View itemLayout = inflater.inflate(R.layout.list_item_category_menu, null);
        
        // Position 0 gets bg_list_row, position 1 gets bg_list_row_even, position 2 gets
        // bg_list_row again.
        itemLayout.setBackgroundColor(context.getResources().getColor(((position % 2 == 0) ? R.color.bg_list_row : R.color.bg_list_row_even)));
		
        TextView item = (TextView) itemLayout.findViewById(R.id.txtTitle);
		item.setText(category.text);

		TextView txtNumberOfJokes = (TextView) itemLayout.findViewById(R.id.txtNumberOfJokes);
		txtNumberOfJokes.setText(String.valueOf(category.numberOfJokes));
		// GONE rather than INVISIBLE, so a hidden counter takes up no space in the row.
		txtNumberOfJokes.setVisibility(this.showCounter ? View.VISIBLE : View.GONE);
		
		itemLayout.setTag(category);
    
	    return itemLayout; 
    }         

}
