/*
 * Attaches an authentication identity to the current user: the identity is checked first, then a
 * background task adds it through the identity API and stores the returned user. Success completes
 * the caller's callback. Error code 101 starts a second background task that fetches the user
 * holding that identity and hands off to a switching callback, and any other failure goes straight
 * to the caller.
 */
package im.getsocial.sdk.usermanagement.identity.usecase;

import im.getsocial.sdk.CompletionCallback;
import im.getsocial.sdk.GetSocialException;
import im.getsocial.sdk.internal.core.di.Inject;
import im.getsocial.sdk.internal.core.usecase.AsyncUseCase;
import im.getsocial.sdk.internal.util.ErrorUtils;
import im.getsocial.sdk.usermanagement.AddAuthIdentityCallback;
import im.getsocial.sdk.usermanagement.AuthIdentity;
import im.getsocial.sdk.usermanagement.PrivateUser;
import im.getsocial.sdk.usermanagement.identity.validation.IdentityValidator;
import im.getsocial.sdk.usermanagement.identity.repository.UserRepository;

public final class AddAuthIdentityUseCase extends AsyncUseCase {

    /**
     * Injected store where the updated user is saved after the API call returns.
     */
    @Inject
    UserRepository userRepository;

    public final void execute(final AuthIdentity identity, final AddAuthIdentityCallback callback) {

        // Runs on the calling thread, before any background work starts.
        IdentityValidator.validate(identity);

        runAsync(new Runnable() {
                     @Override
                     public void run() {
                         PrivateUser user = getIdentityApi().addIdentity(identity);
                         // Runs only if addIdentity returns without throwing, so this task never
                         // saves a user from a failed call.
                         userRepository.saveUser(user);
                     }
                 },
                new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onComplete();
                    }

                    @Override
                    public void onFailure(final GetSocialException exception) {
                        // Logic to resolve conflict in case there is a user with such identity
                        if (ErrorUtils.isErrorCode(exception, 101)) {
                            logger.debug("AddUserIdentityUseCase let's fetch conflict user");
                            // Get the conflicting user
                            runAsync(new ConflictingUserRunnable(identity),
                                    new SwitchToConflictingUserCallback(identity, callback));

                        } else {
                            callback.onFailure(exception);
                        }
                    }
                });
    }
}
