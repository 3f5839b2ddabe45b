/*
 * Progress hooks: the presenter calls both show methods before a request, and calls hideProgress
 * when any reply or failure arrives.
 */
package app.model.user;

public interface AuthView
{
    void hideProgress();
    
    void showLoading();
    
    void showProgress();
}
