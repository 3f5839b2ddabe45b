package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;


import org.junit.Test;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** Job 54: my cards. */
public class MyCardsFragmentTest extends BackendTest {

    @Test
    public void withoutCardsTheEmptyStateOffersTheCardInvitations() {
        signIn("ana@example.com", "Ana", "Lee");
        FragmentActivity host = openSettings();
        tap(host, R.id.table_my_cards);

        assertEquals(View.VISIBLE, host.findViewById(R.id.lnrNoData).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.lnrData).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.edit_button).getVisibility());  // the directory search is another flavour's
        tap(host, R.id.view_button);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof CardInvitationFragment);
    }
}
