package dralador.messages;

public class LanguageCheck {

    public static void checkLanguage(String code) {
        switch (code) {
            case "en":
                break;
            case "ru":
                break;
            case "iw":
                break;
            default:
                return; // Any language but "en", "ru" or "iw" leaves the method here
        }
    }

}
