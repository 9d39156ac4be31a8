/*
 * Shows DVR recordings as dashboard tiles with a program image and a title, and hides the content
 * of items under a parental lock. getView builds a row or reuses one through a holder kept under a
 * view tag. A reused row's image is reset to placeholder art before the item's program id, title
 * and lock state are bound. bindParentalControlsStatus sets the visibility of the title, the image
 * and the lock icon from the recording's lock type.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.widgets.ProgramImage;

import java.util.List;

public class DashboardRecordingsAdapter extends ArrayAdapter<IDVRRecording>
    {
    private Context _context;

    public DashboardRecordingsAdapter(Context context, List<IDVRRecording> objects)
        {
        super(context, 0, objects);
        _context = context;
        }

    @Override
    public View getView(int position, View cached, ViewGroup viewGroup)
        {
        View result = cached;

        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        if (result == null)
            {
            result = inflater.inflate(R.layout.dashboard_item, viewGroup, false);

            holder = new ViewHolder();
            holder.lockedIcon = (ImageView) result.findViewById(R.id.iv_locked_icon);
            holder.programImage = (ProgramImage) result.findViewById(R.id.iv_program_image);
            holder.programTitle = (TextView) result.findViewById(R.id.tv_program_title);
            result.setTag(R.id.view_holder, holder);
            }
        else
            {
            // A recycled row still holds the previous recording's art, so the image is reset to
            // the placeholder and its background cleared with colour 0 before it is rebound.
            holder = (ViewHolder) cached.getTag(R.id.view_holder);
            holder.programImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.program_noart_fake));
            holder.programImage.setBackgroundColor(0);
            }
        IDVRRecording item = getItem(position);

        // The image is keyed by the program identity of the recording.
        holder.programImage.setProgramId(item.getProgram().getIdentity());

        // The episode title is preferred. TextUtils.isEmpty treats null and "" alike, so either
        // value falls back to the program title.
        if(!TextUtils.isEmpty(item.getProgram().getEpisodeTitle()))
            {
            holder.programTitle.setText(item.getProgram().getEpisodeTitle());
            }
        else
            {
            holder.programTitle.setText(item.getProgram().getTitle());
            }

        bindParentalControlsStatus(holder, item);

        return result;
        }

    private void bindParentalControlsStatus(ViewHolder viewHolder, IDVRRecording dvrRecording)
        {
        ParentalControls.EPCLockType eplLockType = dvrRecording.getLockType();

        // The title and image stay visible only for PCLOCK_UNLOCKED. Every other lock type hides
        // them, PCLOCK_LOCKED included.
        lockView(viewHolder.programTitle, eplLockType);
        lockView(viewHolder.programImage, eplLockType);
        if (viewHolder.lockedIcon != null)
            {
            ColorImageHelper.colorize(viewHolder.lockedIcon.getDrawable(), true);
            // The icon shows only for PCLOCK_LOCKED. A lock type that is neither unlocked nor
            // locked therefore hides the title, the image and the icon alike.
            viewHolder.lockedIcon.setVisibility(eplLockType == ParentalControls.EPCLockType.PCLOCK_LOCKED ? View.VISIBLE : View.GONE);
            }
        }

    private void lockView(View view, ParentalControls.EPCLockType eplLockType)
        {
        // The null check lets a layout without one of these views still bind.
        if (view != null)
            {
            view.setVisibility(eplLockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED ? View.VISIBLE : View.GONE);
            }
        }

    private class ViewHolder
        {
        public ImageView lockedIcon;
        public ProgramImage programImage;
        public TextView programTitle;
        }
    }
