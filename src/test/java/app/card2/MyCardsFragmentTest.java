package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import app.account.Card;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** Job 54: my cards. */
public class MyCardsFragmentTest extends BackendTest {

    private static Fragment shown(FragmentActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    @Test
    public void myCardsListsTheSyncedCardsAndOpensOne() {
        signIn("ana@example.com", "Ana", "Lee");
        addCard("ana@example.com", "RFC-MEM");
        FragmentActivity host = openSettings();
        tap(host, R.id.table_my_cards);
        RecyclerView cards = shown(host).requireView().findViewById(R.id.recycler_view);
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 2000);
        assertEquals(1, cards.getAdapter().getItemCount());
        View row = cards.getChildAt(0);
        assertEquals("Riverside Fitness Club", ((TextView) row.findViewById(R.id.institute_name)).getText().toString());

        tap(host, R.id.root_layout);

        assertTrue(shown(host) instanceof CardDetailFragment2);
        assertEquals("Membership Card", ((Card) shown(host).requireArguments().getParcelable("ARGS_CARD")).getCardName());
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
