/*
 * Checks that an account with no cards sees the empty state on the my-cards screen, with the data
 * list and edit button hidden, and that the view button there opens the card invitations screen.
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** My cards. */
public class MyCardsFragmentTest extends BackendTest {

    /**
     * Returns the fragment now in the host's FragmentContainer, so a test can check which screen a
     * tap opened.
     */
    private static Fragment shown(FragmentActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    @Test
    public void withoutCardsTheEmptyStateOffersTheCardInvitations() {
        signIn("bea@example.com", "Bea", "Lee");
        FragmentActivity host = openSettings();
        tap(host, R.id.table_my_cards);

        assertEquals(View.VISIBLE, host.findViewById(R.id.lnrNoData).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.lnrData).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.edit_button).getVisibility());  // the directory search is another flavour's
        tap(host, R.id.view_button);
        assertTrue(shown(host) instanceof CardInvitationFragment);
    }
}
