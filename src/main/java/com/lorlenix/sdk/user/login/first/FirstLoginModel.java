package com.lorlenix.sdk.user.login.first;

/**
 * Declares nothing; it only fills the LoginModel type for the presenter.
 */
public class LoginModelImpl implements LoginContract.LoginModel {

    public LoginModelImpl(){

    }

}
