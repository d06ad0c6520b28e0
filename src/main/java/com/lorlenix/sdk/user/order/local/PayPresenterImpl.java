/*
 * Presenter that keeps its model and view and registers itself with the view during construction;
 * start does nothing.
 */
package com.lorlenix.sdk.user.order.local;

public class PayPresenterImpl implements LocalPayContract.PayPresenter {

    private LocalPayContract.PayView view;
    private LocalPayContract.PayModel model;

    public PayPresenterImpl(LocalPayContract.PayModel model, LocalPayContract.PayView view) {
        this.model = model;
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public void start() {

    }

}
