/*
 * Supplies a fixed list of 21 voice effects to a list view, each row showing an icon, a name and
 * play and save buttons. Row position and effect index are the same number, so the two static
 * lookups turn positions 0 to 20 into string and drawable resources. getView tags both buttons
 * with that position, which is how the effect index travels with a button. One selected index, set
 * through setSelectedIndex, shows a pause image in place of play on its row.
 */
package com.torridex.voicechanger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class EffectListAdapter extends BaseAdapter
{
	private Context m_context = null;
	private LayoutInflater m_inflater = null;
	/**
	 * Position of the row showing the pause image; -1 means no row.
	 */
	private int m_nLastEffect = -1;
	/**
	 * Row count fixed at 21, matching the cases 0 to 20 in both lookups.
	 */
	private int m_nListSize = 0;

	public EffectListAdapter(Context context)
	{
		m_context = context;
		m_inflater = LayoutInflater.from(context);
		m_nLastEffect = -1;
		m_nListSize = 21;
	}
	
	// Get name for effects.
	public static int getEffectNameRes(int nEffect)
	{
		// An index outside 0 to 20 matches no case and keeps this default, so it returns the
		// normal effect's name.
		int nEffectName = R.string.effect_name_normal;
		switch(nEffect)
		{
			case 0:
				nEffectName = R.string.effect_name_normal;
				break;
			case 1:
				nEffectName = R.string.effect_name_robot;
				break;
			case 2:
				nEffectName = R.string.effect_name_monster;
				break;
			case 3:
				nEffectName = R.string.effect_name_kid;
				break;
			case 4:
				nEffectName = R.string.effect_name_alien;
				break;
			case 5:
				nEffectName = R.string.effect_name_bathroom;
				break;
			case 6:
				nEffectName = R.string.effect_name_bee;
				break;
			case 7:
				nEffectName = R.string.effect_name_chipmunk;
				break;
			case 8:
				nEffectName = R.string.effect_name_chorus;
				break;
			case 9:
				nEffectName = R.string.effect_name_death;
				break;
			case 10:
				nEffectName = R.string.effect_name_echo;
				break;
			case 11:
				nEffectName = R.string.effect_name_fast;
				break;
			case 12:
				nEffectName = R.string.effect_name_helium;
				break;
			case 13:
				nEffectName = R.string.effect_name_hexafluoride;
				break;
			case 14:
				nEffectName = R.string.effect_name_telephone;
				break;
			case 15:
				nEffectName = R.string.effect_name_lazy;
				break;
			case 16:
				nEffectName = R.string.effect_name_tremolo;
				break;
			case 17:
				nEffectName = R.string.effect_name_underwater;
				break;
			case 18:
				nEffectName = R.string.effect_name_oldratio;
				break;
			case 19:
				nEffectName = R.string.effect_name_smurf;
				break;
			case 20:
				nEffectName = R.string.effect_name_space;
				break;
		}
		return nEffectName;
	}
	
	// Get icon for effects.
	public static int getEffectIconRes(int nEffect)
	{
		// Unlike the name lookup, the fallback here is the chorus icon, while index 0 has its own
		// normal icon. For example, 25 gives ic_effect_chorus together with effect_name_normal.
		int nIconID = R.drawable.ic_effect_chorus;
		switch(nEffect)
		{
			case 0:
				nIconID = R.drawable.ic_effect_normal;
				break;
			case 1:
				nIconID = R.drawable.ic_effect_robot;
				break;
			case 2:
				nIconID = R.drawable.ic_effect_monster;
				break;
			case 3:
				nIconID = R.drawable.ic_effect_kid;
				break;
			case 4:
				nIconID = R.drawable.ic_effect_alien;
				break;
			case 5:
				nIconID = R.drawable.ic_effect_bathroom;
				break;
			case 6:
				nIconID = R.drawable.ic_effect_bee;
				break;
			case 7:
				nIconID = R.drawable.ic_effect_chipmunk;
				break;
			case 8:
				nIconID = R.drawable.ic_effect_chorus;
				break;
			case 9:
				nIconID = R.drawable.ic_effect_death;
				break;
			case 10:
				nIconID = R.drawable.ic_effect_cave;
				break;
			case 11:
				nIconID = R.drawable.ic_effect_fast;
				break;
			case 12:
				nIconID = R.drawable.ic_effect_helium;
				break;
			case 13:
				nIconID = R.drawable.ic_effect_fluoride;
				break;
			case 14:
				nIconID = R.drawable.ic_effect_telephone;
				break;
			case 15:
				nIconID = R.drawable.ic_effect_drunk;
				break;
			case 16:
				nIconID = R.drawable.ic_effect_fan;
				break;
			case 17:
				nIconID = R.drawable.ic_effect_diving;
				break;
			case 18:
				nIconID = R.drawable.ic_effect_radio;
				break;
			case 19:
				nIconID = R.drawable.ic_effect_smurf;
				break;
			case 20:
				nIconID = R.drawable.ic_effect_space;
				break;
		}
		return nIconID;
	}
	
	// Release held references.
	public void releaseResources()
	{
		// After this call getView cannot inflate new rows, because it uses m_inflater for them.
		// Call it only once the list no longer needs rows.
		m_inflater = null;
		m_context = null;
		m_nLastEffect = -1;
	}
	
	public void setSelectedIndex(int nIndex)
	{
		// notifyDataSetChanged makes the list redraw its rows. The previously selected row goes
		// back to the play image and the new one switches to pause.
		m_nLastEffect = nIndex;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
    	return m_nListSize;
	}

	@Override
	public Object getItem(int position)
	{
		// No item objects are kept, because rows are built from the position alone.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
    private class ViewHolder
    {
    	public ImageView iconView;
    	public TextView nameView;
    	public ImageButton playButton;    	
    	public ImageButton saveButton;    	
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        ViewHolder holder;
        // Rows are recycled. A new row is inflated once and its child views are cached in a
        // ViewHolder stored as the row's tag. A reused row fetches that holder instead of
        // searching its views again.
        if(convertView == null)
        {
            convertView = m_inflater.inflate(R.layout.effect_item, null);
            holder = new ViewHolder();
            holder.iconView = convertView.findViewById(R.id.img_effect_indicator);
            holder.nameView = convertView.findViewById(R.id.txt_effect_name);
            holder.playButton = convertView.findViewById(R.id.btn_effect_play);
            holder.saveButton = convertView.findViewById(R.id.btn_effect_save);
            convertView.setTag(holder);
        }
        else
        {
        	holder = (ViewHolder)convertView.getTag();
        }
        
        // Positions at or past the list size leave a recycled row showing whatever it held before.
        if(position < m_nListSize)
        {
        	// The position is stored as each button's tag, so anything handling a button press can
        	// read which effect the button belongs to.
        	holder.playButton.setTag(position);
        	holder.saveButton.setTag(position);
        	holder.iconView.setImageResource(getEffectIconRes(position));
        	holder.nameView.setText(getEffectNameRes(position));
        	
        	// Play icon and stop icon.
        	if (position == m_nLastEffect)
        	{
        		// Both branches are needed because a recycled row keeps the last image set on it.
        		// For example, with m_nLastEffect 3, row 3 shows pause and every other row shows
        		// play.
        		holder.playButton.setImageResource(R.drawable.ic_pause);
        	}
        	else
        	{
        		holder.playButton.setImageResource(R.drawable.ic_play);
        	}
        }
        
        return convertView;
	}

}
