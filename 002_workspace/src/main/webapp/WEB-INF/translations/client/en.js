/* Server-side client messages in English: the messages in the code are English, so nothing is translated. */
{}
