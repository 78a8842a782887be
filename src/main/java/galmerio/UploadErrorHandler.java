/*
 * Failure listener for upload requests; ignoring errors leaves the saved package file.
 */
package galmerio;

final class UploadErrorHandler implements Result.Listener
{

    @Override
    public void onFailure(Failure error) {
    }

}
