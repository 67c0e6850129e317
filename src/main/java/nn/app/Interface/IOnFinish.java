/*
 * Callback that receives a path string when an operation completes.
 */
package nn.app.Interface;

public interface IOnFinish {
    void onFinish(String path);
}
