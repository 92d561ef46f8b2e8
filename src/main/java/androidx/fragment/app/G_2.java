package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * The app's activity result contracts under their shrunk name, chosen by kind: 1 get content,
 * 2 open document, 3 several permissions, 4 one permission, 5 start an activity, 6 take a
 * picture. The served contracts do the work.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class G_2<I, O> extends ActivityResultContract<I, O> {
    private final ActivityResultContract delegate;

    public G_2(int kind) {
        switch (kind) {
            case 1: delegate = new ActivityResultContracts.GetContent(); break;
            case 2: delegate = new ActivityResultContracts.OpenDocument(); break;
            case 3: delegate = new ActivityResultContracts.RequestMultiplePermissions(); break;
            case 4: delegate = new ActivityResultContracts.RequestPermission(); break;
            case 5: delegate = new ActivityResultContracts.StartActivityForResult(); break;
            case 6: delegate = new ActivityResultContracts.TakePicture(); break;
            default: throw new IllegalArgumentException("contract kind " + kind);
        }
    }

    @Override
    public Intent createIntent(Context context, I input) {
        return delegate.createIntent(context, input);
    }

    @Override
    public SynchronousResult<O> getSynchronousResult(Context context, I input) {
        return delegate.getSynchronousResult(context, input);
    }

    @Override
    public O parseResult(int resultCode, Intent intent) {
        return (O) delegate.parseResult(resultCode, intent);
    }
}
