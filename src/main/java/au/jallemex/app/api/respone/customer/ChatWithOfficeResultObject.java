package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.respone.BookingDiscussionResultObject;

public class ChatWithOfficeResultObject extends BookingDiscussionResultObject {
}
