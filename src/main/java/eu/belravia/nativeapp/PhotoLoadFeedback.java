/*
 * Maps a photo-load failure to one user-facing message, testing the exception's class first and
 * then its message text. Memory and network errors are recognised by class. HTTP status failures
 * and other loader failures are recognised by exact message. Anything unrecognised gets a generic
 * retry message.
 */
package eu.belravia.nativeapp;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

final class PhotoLoadFeedback {
    private PhotoLoadFeedback() {
    }

    static String error(Throwable cause) {
        if (cause instanceof OutOfMemoryError) {
            return "Недостатньо пам’яті для фото. Закрийте інші програми та повторіть спробу.";
        }
        if (cause instanceof SocketTimeoutException) {
            return "Сервер не відповів вчасно. Перевірте з’єднання та повторіть спробу.";
        }
        if (cause instanceof UnknownHostException || cause instanceof ConnectException) {
            return "Не вдалося з’єднатися із сервером. Перевірте доступ до інтернету.";
        }
        // A null cause gets an empty message, which matches no check below and ends at the generic
        // text.
        String message = cause == null ? "" : cause.getMessage();
        if (message == null) {
            return "Не вдалося завантажити фото. Спробуйте ще раз.";
        }
        if (message.equals("Фото недоступне (HTTP 401)")
                || message.equals("Фото недоступне (HTTP 403)")) {
            return "Немає доступу до фото. Перевірте вхід до акаунта.";
        }
        if (message.equals("Фото недоступне (HTTP 404)")) {
            return "Фото більше недоступне або його видалено.";
        }
        // Only three-digit statuses other than 401, 403 and 404 reach here, e.g. HTTP 500.
        if (message.matches("Фото недоступне \\(HTTP [0-9]{3}\\)")) {
            return "Сервер не зміг надати фото. Спробуйте ще раз.";
        }
        String[] known = {
            "Фото перевищує 10 МБ",
            "Формат або розмір фото не підтримується",
            "Не вдалося декодувати фото",
            "Непідтримувана адреса фото",
            "Небезпечне перенаправлення",
            "Забагато перенаправлень",
            "Порожнє перенаправлення",
        };
        // A known message is shown unchanged with a period added; any other wording falls through.
        for (String value : known) {
            if (message.equals(value)) return value + ".";
        }
        return "Не вдалося завантажити фото. Спробуйте ще раз.";
    }

}
