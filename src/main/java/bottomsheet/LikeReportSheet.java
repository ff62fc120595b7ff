/*
 * Shows a dialog anchored to the bottom of the screen with actions for one message, and reports
 * the chosen action to a listener. onCreateView reads the message type, the liked flag and the
 * position from the arguments, which must be set before the sheet is shown because
 * requireArguments throws otherwise. onStart then stretches the window to full width at the
 * bottom. A tap dismisses the sheet before the listener is called with the position and the
 * request type.
 */
package bottomsheet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.eduven.cc.ketogenic.R;

import listener.BottomSheetListener;

/**
 * The long-press sheet of a community message, at the bottom of the screen: like (or dislike) and
 * report on another user's message (type 11), delete on one's own (type 10). The choice goes to the
 * listener as request type 1 (like), 2 (report) or 3 (delete).
 */
public class LikeReportSheet extends DialogFragment {
    private BottomSheetListener listener;

    public void setListener(BottomSheetListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.like_report_sheet, container, false);
        // Any type other than 10 counts as another user's message and shows like and report,
        // including a missing key, which reads as 0.
        boolean own = requireArguments().getInt("bk_message_type") == 10;
        TextView like = view.findViewById(R.id.sheet_like);
        like.setText(requireArguments().getBoolean("bk_message_liked") ? R.string.text_dislike : R.string.text_like);
        like.setVisibility(own ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.sheet_report).setVisibility(own ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.sheet_delete).setVisibility(own ? View.VISIBLE : View.GONE);
        like.setOnClickListener(v -> choose(1));
        view.findViewById(R.id.sheet_report).setOnClickListener(v -> choose(2));
        view.findViewById(R.id.sheet_delete).setOnClickListener(v -> choose(3));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * setListener must have run before any tap, because listener is called here without a null
     * check.
     */
    private void choose(int requestType) {
        dismiss();
        // The position is passed back so the caller knows which row the action is for.
        listener.onBottomSheetDismissed(requireArguments().getInt("bk_message_position"), requestType);
    }
}
