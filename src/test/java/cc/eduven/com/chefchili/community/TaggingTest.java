/*
 * Robolectric tests of member tagging in the community chat: typing "@" into the message box shows
 * a list of the community's members, and tapping a row puts that member's tag into the text and
 * hides the list. Each test opens the "c_kitchen" community through MessagesTest.open, places the
 * cursor, types through type(), which waits for the list to fill, and then reads rows by adapter
 * position.
 */
package cc.eduven.com.chefchili.community;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cc.eduven.com.chefchili.community.activity.ActivityCommunityMessages;

import com.eduven.cc.ketogenic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static cc.eduven.com.chefchili.community.MessagesTest.open;
import static cc.eduven.com.chefchili.community.MessagesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaggingTest extends BackendTest {

    /**
     * Types text at the end of the message box, as the keyboard does.
     */
    private static RecyclerView type(ActivityCommunityMessages activity, String text) throws InterruptedException {
        EditText box = activity.findViewById(R.id.message_box);
        box.getText().insert(box.getSelectionEnd(), text);
        RecyclerView tags = activity.findViewById(R.id.tag_list);
        // Waits until the list is visible and its fourth row is bound, because both tests read
        // rows up to position 3 through member().
        waitFor(() -> tags.isShown() && tags.findViewHolderForAdapterPosition(3) != null);
        return tags;
    }

    private static View member(RecyclerView tags, int position) {
        // A position that is not laid out has no holder, so this would throw a
        // NullPointerException; type() waits for position 3 first.
        return tags.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void typingAtListsTheMembersAndATapPutsTheTag() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        EditText box = activity.findViewById(R.id.message_box);
        box.setText("Hi ");
        box.setSelection(3);
        assertFalse(activity.findViewById(R.id.tag_list).isShown());
        // With the cursor after "Hi ", this makes the text "Hi @B", and the list still holds four
        // rows.
        RecyclerView tags = type(activity, "@B");
        assertEquals(4, tags.getAdapter().getItemCount());
        assertEquals("Ben", text(member(tags, 1), R.id.userName));
        member(tags, 1).findViewById(R.id.userContainer).performClick();
        // The tap replaces the typed "@B" with "@Ben" and adds a trailing space.
        assertEquals("Hi @Ben ", box.getText().toString());
        assertFalse(tags.isShown());
    }

    @Test
    public void blankNamesShowSomeoneAndOnlyTheSignedInUserHasTheBadge() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        ((EditText) activity.findViewById(R.id.message_box)).setSelection(0);
        RecyclerView tags = type(activity, "@");
        assertEquals("Asha", text(member(tags, 0), R.id.userName));
        assertTrue(member(tags, 0).findViewById(R.id.selfBadge).isShown());
        assertFalse(member(tags, 1).findViewById(R.id.selfBadge).isShown());
        // The fourth row shows "someone" in place of a name, and tapping it inserts that word as
        // the tag.
        assertEquals("someone", text(member(tags, 3), R.id.userName));
        member(tags, 3).findViewById(R.id.userContainer).performClick();
        assertEquals("@someone ", ((EditText) activity.findViewById(R.id.message_box)).getText().toString());
    }
}
