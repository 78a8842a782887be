package galmerio;

public enum ImageType2 {
    APP_OLD,
    BSL,
    APP_NEW
}
