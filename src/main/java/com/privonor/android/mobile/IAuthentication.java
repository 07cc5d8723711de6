package com.privonor.android.mobile;

/**
 * The authentication part of a configuration, as handed to AuthenticatorFactory. It carries no
 * members of its own: the factory picks the authenticator from the implementing variant.
 */
interface IAuthentication
{
}
