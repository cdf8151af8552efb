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
                return; // Если язык не "en", "ru" или "iw", выходим из метода
        }
    }

}
