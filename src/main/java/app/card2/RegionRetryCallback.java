/*
 * Carries a region-login request back to OrganizationResultFragment, so that a successful login
 * resumes the interrupted action for the same list position.
 */
package app.card2;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.region.RegionErrorListener;

class RegionRetryCallback implements RegionErrorListener {
    final OrganizationResultFragment owner;
    final boolean proceedToCard;
    final int position;

    RegionRetryCallback(final OrganizationResultFragment owner, boolean goToCard, int position) {
        this.owner = owner;
        this.proceedToCard = goToCard;
        this.position = position;
    }

    @Override
    public void onRetry() {
        // Reads the owner's list at retry time: true opens the card template list, false issues
        // the card.
        if (proceedToCard) {
            owner.openOrganisationDetail(new CardTemplateListFragment(), CardTemplateListFragment.screenName, (FragmentActivity) owner.context, new Bundle(), 0, owner.organisations.get(position).getCards().get(0).getCardName(), owner.organisations.get(position).getCards().get(0).getTermsConditions(), owner.organisations.get(position));
        } else {
            owner.onPositionClicked(position);
        }

    }

    @Override
    public void onDismiss() {
    }
}
